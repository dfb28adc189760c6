package app.ui.support;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Closes the app's screens: the local ACTION_FINISH broadcast finishes every BaseFragmentActivity
 * that is registered for it when it is sent.
 */
public final class AccountCleaner {

    public static void clearAccount(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("com.ixvano.android.danimestb.ACTION_FINISH"));
    }

    public static void cleanAccount(Context context) {
        clearAccount(context);
    }

    public static void exitApp(Activity activity) {
        clearAccount(activity);
        activity.finish();
    }

    /** A dialog button that closes the given screen. */
    public static DialogInterface.OnClickListener createClickListener(final Activity activity) {
        return (dialog, which) -> activity.finish();
    }

    public static DialogInterface.OnClickListener createDialogListener(Activity activity) {
        return createClickListener(activity);
    }

    public static DialogInterface.OnClickListener createCleanupListener(Activity activity) {
        return createClickListener(activity);
    }
}
