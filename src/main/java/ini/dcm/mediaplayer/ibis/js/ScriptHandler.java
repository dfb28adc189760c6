/*
 * Runs every JavaScript operation on this handler's looper thread and makes each one synchronous
 * for caller threads. A caller takes callLock, then replyLock, sends a message and waits on
 * replyLock. handleMessage does the work through a JSV8Session, stores result, callException or
 * lastError, and notifies while holding replyLock. The caller keeps replyLock from sending until
 * it waits, so the notify cannot come before the wait, and callLock keeps one request in flight at
 * a time. openSession must succeed before calls are made, and closeSession releases the engine.
 * Script events and asynchronous errors are re-posted to the caller-supplied sessionHandler.
 */
package ini.dcm.mediaplayer.ibis.js;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Pair;

import ini.dcm.mediaplayer.ibis.MediaLog;
import ini.dcm.mediaplayer.plugin.NativePlugin;
import ini.dcm.mediaplayer.plugin.PluginException;
import ini.dcm.mediaplayer.plugin.BaseNativePlugin.ScriptInfo;

import java.util.List;

public class ScriptHandler extends Handler {

    /**
     * Passed to each new JSV8Session.
     */
    private final Context context;

    /**
     * Written only by caller threads: true after openSession succeeds, false after closeSession.
     * closeSession sends CLOSE_SESSION only while it is true.
     */
    private boolean sessionOpen;
    /**
     * Volatile because openSession sets it on a caller thread while handleMessage reads and clears
     * it on the handler thread. It stays true after a failed open.
     */
    private volatile boolean sessionOpening;

    /**
     * Callbacks are delivered on sessionHandler's thread, not on the script thread.
     */
    public interface ScriptEventListener {
        public void onScriptEvaluationFailure(ScriptInfo script, Exception e);

        public void onScriptEvaluationSuccess(ScriptInfo script);

        public void onAsynchronousExecutionError(PluginException e);
    }

    private Handler sessionHandler;

    /**
     * Return value of the current call; the handler writes it and callSync reads it, both under
     * replyLock.
     */
    private Object result;

    /**
     * Error from the last open, close or update. It is cleared by openSession and startSession,
     * and calls made while sessionOpening is still true fail with it.
     */
    private PluginException lastError = null;
    private JsEngine session;
    private ScriptEventListener scriptEventListener;

    /**
     * Never reassigned in this class, so every engine call receives null as its context.
     */
    private Object receiver = null;

    /**
     * One queued function call; returnType selects which JsEngine execute method handleCall uses.
     */
    private static class MethodCall {
        public MethodCall(String name, Object[] args, Class returnType) {
            super();
            this.name = name;
            this.args = args;
            this.returnType = returnType;
        }

        private final String name;
        private final Object[] args;
        private final Class returnType;
    }

    /**
     * Held by a caller for a whole request and always taken before replyLock, so only one open,
     * close, update or call is outstanding at a time.
     */
    private final Object callLock = new Object();
    private final Object replyLock = new Object();

    private PluginException callException = null;
    /**
     * Set by the handler when a call finishes. callSync loops on it, so an early wakeup does not
     * return a stale result.
     */
    private boolean callDone = false;
    private boolean logTiming = false;

    public ScriptHandler(Looper looper, Context context) {
        super(looper);
        this.context = context;
        sessionOpen = false;
    }

    /**
     * Listener events are re-posted to sessionHandler's thread. They are dropped while
     * sessionHandler or scriptEventListener is null.
     */
    private final JsEngine.ScriptEvaluationListener scriptListener = new JsEngine.ScriptEvaluationListener() {
        @Override
        public void onScriptEvaluationSuccess(final ScriptInfo script) {
            if (sessionHandler != null && scriptEventListener != null) {
                sessionHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        scriptEventListener.onScriptEvaluationSuccess(script);
                    }
                });
            }
        }

        @Override
        public void onScriptEvaluationFailure(final ScriptInfo script,
                final Exception error) {
            if (sessionHandler != null && scriptEventListener != null) {
                sessionHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        scriptEventListener.onScriptEvaluationFailure(script, error);
                    }
                });
            }
        }

    };

    /**
     * Any error that is not a PluginException is wrapped before it reaches
     * onAsynchronousExecutionError. The event is dropped while no handler or listener is set.
     */
    private JsEngine.AsyncErrorCallback errorCallback = new JsEngine.AsyncErrorCallback() {

        @Override
        public void onError(final Exception error) {
            MediaLog.logInfo("Ibis.ScriptHandler", "=== onAsynchronousError");
            if (sessionHandler != null && scriptEventListener != null) {
                sessionHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        scriptEventListener.onAsynchronousExecutionError(
                                (error instanceof PluginException) ? (PluginException) error
                                        : new PluginException(
                                                "Error in async callback", error));
                    }
                });
            }
        }
    };

    /**
     * Waits until the function has run, throws any error, and discards the result.
     */
    public void postVoidCall(String name, Object... args) throws PluginException {
        callSync(name, Void.class, args);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case OPEN_SESSION:
            MediaLog.logDebug("Ibis.ScriptHandler", "OPEN_SESSION:");
            try {
                // The array order must match openSession: scripts, listener, handler, shared data,
                // configuration, invocation.
                Object[] objs = (Object[]) msg.obj;
                if (startSession((List) objs[0], (ScriptEventListener) objs[1],
                        (Handler) objs[2], (NativePlugin.SharedData) objs[3],
                        (NativePlugin.Configuration) objs[4],
                        (PluginMethodInvocation) objs[5])) {
                    // Cleared only on success. After a PluginException it stays true, so the
                    // waiting caller leaves through lastError instead.
                    sessionOpening = false;
                } else {
                    // retry opening the session later
                    Message message = Message.obtain();
                    // The Looper recycles the dispatched message once handleMessage returns, so a
                    // copy is sent rather than the original.
                    message.copyFrom(msg);
                    sendMessageDelayed(message, 50);
                    break;
                }
            } catch (PluginException e) {
                lastError = e;
            }
            // The caller is woken only once opening has succeeded or failed; the retry path
            // leaves above.
            synchronized (replyLock) {
                replyLock.notifyAll();
            }
            break;
        case CLOSE_SESSION:
            MediaLog.logDebug("Ibis.ScriptHandler", "CLOSE_SESSION");
            synchronized (replyLock) {
                try {
                    // A failure is stored in lastError, which closeSession never reads.
                    releaseSession();
                } catch (final PluginException e) {
                    lastError = e;
                }
                replyLock.notifyAll();
            }
            break;
        case UPDATE_SCRIPTS:
            MediaLog.logDebug("Ibis.ScriptHandler", "UPDATE_SCRIPTS");
            synchronized (replyLock) {
                try {
                    updateScriptsInternal((List<Pair<String, String>>) msg.obj);
                } catch (PluginException e) {
                    lastError = e;
                }
                replyLock.notifyAll();
            }
            break;
        case CALL_METHOD_AND_REPLY:
            MediaLog.logDebug("Ibis.ScriptHandler", "CALL_METHOD_AND_REPLY");

            // While opening, calls are re-queued every 50 ms and the caller keeps waiting. If
            // opening failed, the caller wakes with lastError as its callException.
            if (sessionOpening) {
                // A failed open leaves sessionOpening true with lastError set, so every later call
                // fails at once with that error until a new openSession clears it.
                if (lastError != null) {
                    synchronized (replyLock) {
                        callException = lastError;
                        callDone = true;
                        replyLock.notifyAll();
                    }
                } else {
                    // the session is still opening; try the call again later
                    Message message = Message.obtain();
                    message.copyFrom(msg);
                    sendMessageDelayed(message, 50);
                }
            } else {
                synchronized (replyLock) {
                    try {
                        result = handleCall(msg);
                    } catch (final PluginException e) {
                        // FunctionNotDefinedException is not logged as an error, but it is still
                        // handed back to the caller like any other PluginException.
                        if (!(e instanceof FunctionNotDefinedException)) {
                            MediaLog.logError("Ibis.ScriptHandler",
                                    "caught an exception: " + e);
                        }
                        callException = e;
                    } finally {
                        // Set in finally, so the caller wakes whether handleCall returned or threw
                        // a PluginException.
                        callDone = true;
                        replyLock.notifyAll();
                    }
                }
            }
            break;

        }
    }

    public void closeSession() {
        // sessionOpen is true only after a successful openSession, so an engine from a failed open
        // is not released here.
        if (sessionOpen) {
            synchronized (callLock) {
                synchronized (replyLock) {
                    sendEmptyMessage(CLOSE_SESSION);
                    try {
                        // A single wait suffices only because the handler needs replyLock to
                        // notify and cannot take it until this thread waits. An interrupt ends the
                        // wait early and is ignored; sessionOpen is cleared either way.
                        replyLock.wait();
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }
        }
        sessionOpen = false;
    }

    public void openSession(List<ScriptInfo> scripts,
            ScriptEventListener scriptEventListener, Handler sessionHandler,
            NativePlugin.SharedData sharedData, NativePlugin.Configuration configuration,
            PluginMethodInvocation invocation) {
        MediaLog.logInfo("Ibis.ScriptHandler", "openSession");
        synchronized (callLock) {
            // sessionOpening is set before sending, and replyLock is held until wait, so the loop
            // below cannot miss the handler clearing it.
            sessionOpening = true;
            synchronized (replyLock) {
                lastError = null;
                obtainMessage(
                        OPEN_SESSION,
                        new Object[] { scripts, scriptEventListener, sessionHandler,
                                sharedData, configuration, invocation })
                        .sendToTarget();
                boolean interrupted = false;
                // The loop ends when the handler clears sessionOpening on success or sets
                // lastError on failure. A retried open changes neither, so waiting continues.
                // Interrupts do not end it; they are remembered and restored afterwards.
                while (sessionOpening && lastError == null) {
                    try {
                        replyLock.wait();
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                // lastError is cleared only when a session opens, so an error from a close or
                // update stays set until then.
                if (lastError != null) {
                    throw rethrow(lastError);
                }
                sessionOpen = true;
            }
        }

    }

    private Object callSync(String method, Class returnType, Object[] args)
            throws PluginException {
        // Measured before callLock is taken, so the time logged when logTiming is set includes
        // waiting behind other callers.
        long startTime = SystemClock.elapsedRealtime();
        synchronized (callLock) {
            synchronized (replyLock) {
                // Reset under both locks before sending, so values from an earlier call cannot
                // leak into this one.
                result = null;
                callException = null;
                callDone = false;

                MediaLog.logInfo("Ibis.ScriptHandler",
                        "callMethodSync(request): "
                                + returnType.getSimpleName() + " " + method);
                obtainMessage(CALL_METHOD_AND_REPLY,
                        new MethodCall(method, args, returnType)).sendToTarget();
                try {
                    while (!callDone) {
                        replyLock.wait();
                    }
                    if (callException != null) {
                        MediaLog.logInfo("Ibis.ScriptHandler",
                                "callStringMethodSync(exception): " + method
                                        + ": " + callException.toString());
                        throw callException;
                    }
                    MediaLog.logInfo("Ibis.ScriptHandler",
                            "callStringMethodSync(result): " + method + ": "
                                    + result);
                    return result;
                } catch (InterruptedException e) {
                    throw new PluginException("command has been interrupted", e);
                } finally {
                    if (logTiming) {
                        MediaLog.logDebug("Ibis.ScriptHandler",
                                "function [" + method + "] execution time: "
                                        + (SystemClock.elapsedRealtime() - startTime)
                                        + "ms");
                    }
                }
            }
        }
    }

    /**
     * Blocks until the handler thread has run the scripts, then rethrows any lastError they raised.
     */
    public void updateScriptsAsync(List<Pair<String, String>> scripts) {
        synchronized (callLock) {
            synchronized (replyLock) {
                // lastError is not cleared first, so an error left by an earlier request is
                // remembered here. Each failed update produces a fresh PluginException, so only a
                // new object counts as this update's failure.
                PluginException previous = lastError;
                obtainMessage(UPDATE_SCRIPTS, scripts).sendToTarget();
                try {
                    replyLock.wait();
                } catch (InterruptedException e) {
                    // ignore
                }
                if (lastError != null && lastError != previous) {
                    throw rethrow(lastError);
                }
            }
        }
    }

    public String callStringMethod(String method, Object... args)
            throws PluginException {
        return (String) callSync(method, String.class, args);
    }

    private void releaseSession() throws PluginException {
        // Cleared only after a successful release; if release throws, the field keeps the engine.
        this.session.release(this.receiver);
        this.session = null;
    }

    public int callIntMethod(String method, Object... args)
            throws PluginException {
        return (Integer) callSync(method, Integer.class, args);
    }

    private boolean startSession(List<ScriptInfo> scripts,
            ScriptEventListener scriptListener, Handler sessionHandler,
            NativePlugin.SharedData sharedData, NativePlugin.Configuration configuration,
            PluginMethodInvocation invocation) throws PluginException {

        this.scriptEventListener = scriptListener;
        this.sessionHandler = sessionHandler;

        // Any engine left from an earlier open, including the previous attempt of a retried
        // OPEN_SESSION, is released before a new one is built.
        if (session != null) {
            session.release(receiver);
        }

        lastError = null;
        this.session = new JSV8Session(context, scripts, sharedData,
                configuration, invocation);
        // True means the session is ready; false makes OPEN_SESSION repeat the whole start 50 ms
        // later.
        return this.session.evaluateScript(this.scriptListener,
                this.errorCallback);
    }

    private void updateScriptsInternal(List<Pair<String, String>> scripts)
            throws PluginException {
        this.session.addProperties(this.receiver, scripts);
    }

    private Object handleCall(Message msg) throws PluginException {
        MethodCall methodCall = (MethodCall) msg.obj;

        Class returnType = methodCall.returnType;
        // Return types other than String, Integer, Long and Void also run as void functions and
        // yield null.
        if (String.class.equals(returnType)) {
            return this.session.executeStringFunction(this.receiver,
                    methodCall.name, methodCall.args);
        } else if (Integer.class.equals(returnType)) {
            return this.session.executeIntegerFunction(this.receiver,
                    methodCall.name, methodCall.args);
        } else if (Long.class.equals(returnType)) {
            return this.session.executeLongFunction(this.receiver,
                    methodCall.name, methodCall.args);
        } else if (Void.class.equals(returnType)) {
            this.session.executeVoidFunction(this.receiver, methodCall.name,
                    methodCall.args);
            return null;
        } else {
            this.session.executeVoidFunction(this.receiver, methodCall.name,
                    methodCall.args);
            return null;
        }
    }

    // Throws the given exception even if it is checked, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final int OPEN_SESSION = 1;
    private static final int CLOSE_SESSION = 3;
    private static final int UPDATE_SCRIPTS = 4;
    private static final int CALL_METHOD_AND_REPLY = 5;
}
