/*
 * Provides the shared plumbing that concrete native plugins extend. It keeps the SharedData and
 * Configuration given at construction and stores one listener of each kind plus an Android
 * Handler. Each protected notify call becomes a Runnable posted on that handler, so listener
 * callbacks run on the handler's thread rather than the caller's. A notification is dropped when
 * either the handler or the matching listener is unset. Session open, session close and
 * authentication renewal hand this plugin to PluginUtilsKt. registerQoeManager keeps the QoE
 * manager that updateQoEEnvironment later drives.
 */
package ini.dcm.mediaplayer.plugin;

import android.os.Handler;

import androidx.annotation.NonNull;

import ini.dcm.mediaplayer.ibis.MediaLog;
import ini.dcm.mediaplayer.ibis.QoEManager;
import ini.dcm.mediaplayer.ibis.js.ScriptHandler;
import ini.dcm.mediaplayer.ibis.plugin.Plugin;

import java.util.UUID;

import util.DetectionUtilsKt;

public abstract class BaseNativePlugin implements NativePlugin, ScriptHandler.ScriptEventListener {
    public static final String TAG = "BaseNativePlugin";

    /**
     * Set once in the constructor and returned by final getters, so subclasses can read this and
     * the configuration but cannot swap them.
     */
    private final SharedData sharedData;
    private final Configuration configuration;
    @NonNull
    public UUID[] protectionSystemPriorities;
    /**
     * Every notify method posts through this handler; while it is null, notifications are
     * discarded rather than queued, whatever listeners are set.
     */
    private Handler eventHandler;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;
    private OnAlertListener alertListener;
    private OnPreAlertListener preAlertListener;
    private ScriptUpdateRequestListener scriptUpdateRequestListener;
    private QoEManager qoeManager;

    public BaseNativePlugin(SharedData sharedData, Configuration configuration) {
        this.sharedData = sharedData;
        this.configuration = configuration;
        this.protectionSystemPriorities = new UUID[0];
    }

    @Override
    public void closeSession() {
        PluginUtilsKt.detachPlugin(this);
    }

    @Override
    public final Configuration getConfiguration() {
        return this.configuration;
    }

    /**
     * Hook for subclasses: the default null makes registerQoeManager store the manager without
     * pushing any plugin configuration into it.
     */
    protected Plugin.QoeConfig getInitialQoeConfig() {
        return null;
    }

    protected final QoEManager getQoeManager() {
        return this.qoeManager;
    }

    @Override
    public final SharedData getSharedData() {
        return this.sharedData;
    }

    /**
     * The listener field is read inside run, when the handler executes the Runnable, so whichever
     * error listener is set at delivery time receives the error.
     */
    protected final void notifyError(final PluginException error) {
        if ((this.eventHandler != null) && (this.errorListener != null)) {
            this.eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    BaseNativePlugin.this.errorListener.onError(error);
                }
            });
        }
    }

    protected final void notifyInfo(final String info, final boolean qoe) {
        if ((this.eventHandler != null)
            && (this.infoListener != null)) {
            this.eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    BaseNativePlugin.this.infoListener.onInfo(info, qoe);
                }
            });
        }
    }

    @Override
    public void notifyPluginError(PluginException error) {
        notifyError(error);
    }

    protected final void notifyPreAlert(final QOEHighlyCriticalInfo criticalInfo, final QOEViewInfo viewInfo,
                                                final String message) {

        if ((this.eventHandler != null) && (this.preAlertListener != null)) {
            this.eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    BaseNativePlugin.this.preAlertListener.onPreAlert(criticalInfo, viewInfo, message);
                }
            });
        }
    }

    protected final void notifyQoEAlert(final String alert) {
        if ((this.eventHandler != null) && (this.alertListener != null)) {
            this.eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    BaseNativePlugin.this.alertListener.onAlert(alert);
                }
            });
        }
    }

    protected final void notifyScriptUpdateRequest(final PluginUpdateInfo info) {
        if ((this.eventHandler != null) && (this.scriptUpdateRequestListener != null)) {
            this.eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    BaseNativePlugin.this.scriptUpdateRequestListener.onScriptUpdateRequest(info);
                }
            });
        }
    }

    /**
     * Asynchronous failures are only logged here and never reach notifyError, so error listeners
     * do not hear about them through this path.
     */
    @Override
    public void onAsynchronousExecutionError(PluginException e) {
        MediaLog.logWarning(TAG, "asynchronous error " + e);
    }

    @Override
    public void onScriptEvaluationFailure(ScriptInfo script, Exception e) {
        MediaLog.logWarning(TAG, "script " + script.name + " is not valid: " + e.toString());
    }

    @Override
    public void onScriptEvaluationSuccess(ScriptInfo script) {

    }

    @Override
    public void openSession() {
        PluginUtilsKt.attachPlugin(this);
    }

    /**
     * The manager is stored even when null; the subclass config is applied only here, at
     * registration, and only when both the manager and getInitialQoeConfig are non-null.
     */
    @Override
    public void registerQoeManager(QoEManager manager) {
        this.qoeManager = manager;
        Plugin.QoeConfig qoeConfig = getInitialQoeConfig();
        if ((manager != null) && (qoeConfig != null)) {
            manager.setPluginConfig(qoeConfig);
        }
    }

    @Override
    public void renewAuthentication() {
        PluginUtilsKt.releasePlugin(this);
    }

    /**
     * Each item's name goes through DetectionUtilsKt.add and is reported as a non-QoE info
     * notification; nothing is downloaded and the script update request listener is not used here.
     */
    @Override
    public void requestPluginScriptUpdate(PluginUpdateInfo update) {
        for (PluginUpdateInfo.Item item : update.items) {
            notifyInfo(DetectionUtilsKt.add(item.name), false);
        }
    }

    /**
     * Notifications issued before a handler is set are lost, so set it before any notify method
     * can run.
     */
    @Override
    public final void setEventHandler(Handler handler) {
        this.eventHandler = handler;
    }

    @Override
    public final void setOnAlertListener(OnAlertListener listener) {
        this.alertListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        this.errorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        this.infoListener = listener;
    }

    @Override
    public final void setOnPreAlertListener(OnPreAlertListener listener) {
        this.preAlertListener = listener;
    }

    @Override
    public void setScriptUpdateRequestListener(ScriptUpdateRequestListener listener) {
        this.scriptUpdateRequestListener = listener;
    }

    /**
     * Negative intervals are ignored; zero and positive values go to the manager, which must have
     * been supplied through registerQoeManager before this is called.
     */
    protected final void updateQoEEnvironment(int intervalMilliseconds) {
        if(intervalMilliseconds >= 0) {
            qoeManager.requestIntervalUpdate(intervalMilliseconds);
        }
    }

    /**
     * Immutable description of one script: the user flag separates user scripts from system ones,
     * and content holds the script text itself.
     */
    public static class ScriptInfo {
        public final String name;
        public final String version;
        public final boolean user;
        public final String content;

        public ScriptInfo(String name, String version, boolean user, String content) {
            this.name = name;
            this.version = version;
            this.user = user;
            this.content = content;
        }

        @Override
        public String toString() {
            // Logs the content as the hex form of its hash rather than the text, so a user script
            // named a at 1.0 whose content hashes to 255 yields Script(a, 1.0, user, ff).
            return "Script(" + this.name + ", " + this.version + ", " + (this.user ? "user" : "system") + ", " + Integer.toHexString(this.content.hashCode()) + ")";
        }
    }
}
