package app.ui.support;

import android.os.AsyncTask;

/**
 * The platform AsyncTask under the name the app's tasks extend.
 */
public abstract class AsyncBackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
