/*
 * Serves as the base for ExoPlayer loader callbacks that fetch a script as a string. Cancellations
 * and load errors are reported to a Logger under the script's key, and subclasses must supply
 * onLoadCompleted.
 */
package ini.dcm.mediaplayer.plugin;

import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.IOException;

abstract class StringLoadCallback implements Loader.Callback<ParsingLoadable<String>> {

    protected final Logger callback;
    protected final String key;

    protected StringLoadCallback(Logger callback, String key) {
        this.callback = callback;
        this.key = key;
    }

    /**
     * Declared final, so every subclass reports a cancel the same way.
     */
    @Override
    public final void onLoadCanceled(ParsingLoadable<String> loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
        callback.onScriptCancel(key);
    }

    @Override
    public Loader.LoadErrorAction onLoadError(ParsingLoadable<String> loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount) {
        callback.onScriptError(key, error);
        // DONT_RETRY ends the load after the first error, so each failure is reported exactly
        // once.
        return Loader.DONT_RETRY;
    }
}
