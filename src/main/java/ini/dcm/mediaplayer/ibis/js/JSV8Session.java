/*
 * Evaluates a list of scripts in one V8 runtime and then calls named global JavaScript functions
 * in it, turning their results and failures into plugin types. evaluateScript must come before any
 * call: it runs every script in order and only then installs the console, __http_request_send and
 * __plugin_callbacks host objects. Each execute method builds a temporary V8Array from its Java
 * arguments, calls the function, releases the array and any V8 handles read from it, and maps V8
 * exceptions through handleScriptException. A task list guarded by its own monitor holds
 * Cancellable work, which release cancels before closing the runtime.
 */
package ini.dcm.mediaplayer.ibis.js;

import android.content.Context;
import android.util.Pair;

import com.eclipsesource.v8.Releasable;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8ResultUndefined;
import com.eclipsesource.v8.V8RuntimeException;
import com.eclipsesource.v8.V8ScriptException;

import ini.dcm.mediaplayer.ibis.MediaLog;
import ini.dcm.mediaplayer.plugin.NativePlugin;
import ini.dcm.mediaplayer.plugin.PluginException;
import ini.dcm.mediaplayer.plugin.UserPluginException;
import ini.dcm.mediaplayer.plugin.BaseNativePlugin.ScriptInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns one V8 runtime, created in the constructor and closed in release. In ScriptHandler it is
 * created, used and released from the handler's looper thread only. The context arguments of the
 * execute methods are not read here.
 */
public class JSV8Session implements JsEngine {
    private final Context context;
    private final List<ScriptInfo> scripts;
    private final NativePlugin.SharedData sharedData;
    private final NativePlugin.Configuration configuration;
    private final V8 runtime;
    /**
     * Filled by addTask and emptied by removeTask and release; every access synchronizes on this
     * list.
     */
    private final List<Cancellable> pendingTasks;
    private final PluginMethodInvocation invocation;
    /**
     * Set by evaluateScript before registerHostObjects runs, because the __http_request_send
     * callback is built with it.
     */
    private AsyncErrorCallback errorHandler;

    public JSV8Session(Context context, List<ScriptInfo> scripts,
            NativePlugin.SharedData sharedData, NativePlugin.Configuration configuration,
            PluginMethodInvocation invocation) throws PluginException {
        this.context = context;
        this.scripts = scripts;
        this.sharedData = sharedData;
        this.configuration = configuration;
        this.pendingTasks = new ArrayList<Cancellable>();
        this.invocation = invocation;
        try {
            // Any Throwable, Errors included, is wrapped, so the caller only ever sees a
            // PluginException from construction.
            this.runtime = V8.createV8Runtime();
        } catch (Throwable e) {
            throw new PluginException("failed to initialize v8 engine", e);
        }
    }

    @Override
    public boolean evaluateScript(ScriptEvaluationListener listener,
            AsyncErrorCallback errorHandler) throws PluginException {
        this.errorHandler = errorHandler;
        // Scripts run in list order, and the first failure stops the loop. With three scripts
        // where the second throws, only the first has run, and no host objects are registered.
        for (ScriptInfo script : scripts) {
            try {
                evaluateScript(script, listener);
            } catch (Exception e) {
                throw new PluginException("failed to evaluate the script", e);

            }
        }
        // Host objects are added only after every script has run, so top-level script code cannot
        // reach console or the other host globals; functions called later can. The method returns
        // true or throws; it never returns false.
        try {
            registerHostObjects();
            return true;
        } catch (Exception e) {
            throw new PluginException("failed to evaluate the script", e);
        }
    }

    /**
     * Guarded by the same lock as addTask and release, so a removal cannot interleave with the
     * cancel loop.
     */
    public void removeTask(Cancellable task) {
        synchronized (this.pendingTasks) {
            this.pendingTasks.remove(task);
        }
    }

    @Override
    public long executeLongFunction(Object context, String function,
            Object[] args) throws PluginException {
        V8Array params = null;
        try {
            params = toV8Array(args);
            // V8 numbers are doubles, and the cast truncates toward zero: 2.9 becomes 2 and -2.9
            // becomes -2. NaN becomes 0, and values beyond the long range clamp to Long.MIN_VALUE
            // or Long.MAX_VALUE.
            double value = this.runtime.executeDoubleFunction(function, params);
            return (long) value;
        } catch (Exception e) {
            // handleScriptException throws on every path, so the return after this block exists
            // only for the compiler.
            handleScriptException(e, function);
        } finally {
            releaseArray(params);
        }
        return 0;
    }

    @Override
    public int executeIntegerFunction(Object context, String function,
            Object[] args) throws PluginException {
        V8Array params = null;
        try {
            params = toV8Array(args);
            return this.runtime.executeIntegerFunction(function, params);
        } catch (Exception e) {
            handleScriptException(e, function);
            return 0;
        } finally {
            releaseArray(params);
        }
    }

    @Override
    public String executeStringFunction(Object context, String function,
            Object[] args) throws PluginException {
        V8Array params = null;
        try {
            params = toV8Array(args);
            return this.runtime.executeStringFunction(function, params);
        } catch (Exception e) {
            handleScriptException(e, function);
            return null;
        } finally {
            releaseArray(params);
        }
    }

    private void evaluateScript(ScriptInfo script,
            ScriptEvaluationListener listener) {
        try {
            this.runtime.executeVoidScript(script.content, script.name, 0);
            // Only scripts marked user report success or failure to the listener and log a
            // warning. A failing non-user script is rethrown without either.
            if (script.user && listener != null) {
                listener.onScriptEvaluationSuccess(script);
            }
        } catch (Exception e) {
            if (script.user) {
                if (listener != null) {
                    listener.onScriptEvaluationFailure(script, e);
                }
                MediaLog.logWarning("Neo.JSV8Session", "evaluating script "
                        + script.name + "[" + script.version + "] failed: " + e);
            }
            // Rethrown in every case, so the public evaluateScript wraps it and stops the loop.
            throw e;
        }
    }

    private void registerHostObjects() {
        final ConsoleWrapper consoleWrapper = new ConsoleWrapper();
        // The object is attached to the global scope first, and only then is its Java handle
        // closed. The JavaScript object stays reachable through the global, and no open handle is
        // left for runtime.close to find.
        final V8Object console = new V8Object(this.runtime);
        this.runtime.add("console", console);
        console.registerJavaMethod(consoleWrapper, "log", "log",
                new Class<?>[] { String.class });
        console.close();

        // The callback is built with this session as well as the stored errorHandler.
        this.runtime.registerJavaMethod(new HttpRequestCallback(errorHandler,
                this), "__http_request_send");

        if (this.sharedData != null) {
            SharedDataWrapper.register(this.runtime, this.sharedData);
        }
        if (this.configuration != null) {
            ConfigurationWrapper.register(this.runtime, this.configuration);
        }

        if (this.invocation != null) {
            final V8Object pluginCallbacks = new V8Object(this.runtime);
            this.runtime.add("__plugin_callbacks", pluginCallbacks);

            // Each entry exposes a Java method on invocation under a shorter JavaScript name with
            // the listed parameter types. For example, invokeSetKeyResponseMethod becomes
            // __plugin_callbacks.setKeyResponse(int, String).
            pluginCallbacks.registerJavaMethod(this.invocation,
                    "invokeSetKeyResponseMethod", "setKeyResponse",
                    new Class<?>[] { int.class, String.class });
            pluginCallbacks.registerJavaMethod(this.invocation,
                    "invokeRequestShowAlertMethod", "requestShowAlert",
                    new Class<?>[] { String.class, String.class, String.class });
            pluginCallbacks.registerJavaMethod(this.invocation,
                    "invokeProvideQOEResponseMethod", "provideQOEResponse",
                    new Class<?>[] { String.class });
            pluginCallbacks.close();
        }
    }

    @Override
    public void release(Object context) throws PluginException {
        try {
            // Tasks are cancelled under the same lock as addTask and removeTask, and the list is
            // cleared, before the runtime is closed.
            synchronized (pendingTasks) {
                for (Cancellable task : this.pendingTasks) {
                    task.cancel();
                }
                this.pendingTasks.clear();
            }
            this.runtime.close();
        } catch (IllegalStateException e) {
            MediaLog.logWarning("Neo.JSV8Session", e.toString());
            throw new PluginException("V8 runtime exception: " + e.getMessage(),
                    e);
        }
    }

    public void addTask(Cancellable task) {
        synchronized (pendingTasks) {
            this.pendingTasks.add(task);
        }
    }

    @Override
    public void addProperties(Object context, List<Pair<String, String>> scripts)
            throws PluginException {
        try {
            // Each pair is (name, content), run in list order. A failure stops the loop, but
            // scripts already run stay in effect; unlike evaluateScript, there is no listener and
            // no user check here.
            for (Pair<String, String> script : scripts) {
                String name = script.first;
                String content = script.second;
                MediaLog.logInfo("Neo.JSV8Session", "updating script: " + name);
                this.runtime.executeVoidScript(content, name, 0);
            }
        } catch (Exception e) {
            throw new PluginException("failed to evaluate the script", e);
        }
    }

    private V8Array toV8Array(Object[] args) {
        V8Array array = null;
        try {
            array = new V8Array(this.runtime);
            if (args != null) {
                for (Object arg : args) {
                    // A null argument becomes JavaScript undefined.
                    if (arg == null) {
                        array.push(V8.getUndefined());
                    }
                    else if (arg instanceof Integer) {
                        array.push((Integer) arg);
                    } else if (arg instanceof Boolean) {
                        array.push((Boolean) arg);
                    } else if (arg instanceof Long) {
                        array.push((Long) arg);
                    } else if (arg instanceof Float) {
                        array.push((Float) arg);
                    } else if (arg instanceof Double) {
                        array.push((Double) arg);
                    } else if (arg instanceof String) {
                        array.push((String) arg);
                    } else {
                        // Any other type is logged and skipped rather than pushed, so later
                        // arguments shift left. With args {1, someObject, "x"}, the function
                        // receives (1, "x").
                        MediaLog
                                .logInfo(
                                        "Neo.JSV8Session",
                                        "unknown object type: "
                                                + arg.getClass()
                                                        .getSimpleName());
                    }
                }
            }
            return array;
        } catch (Exception e) {
            // The partly built array is closed before rethrowing. Plain throw e compiles without a
            // throws clause because the try body throws only unchecked exceptions.
            if (array != null) {
                array.close();
            }
            throw e;
        }
    }

    private void releaseArray(V8Array array) {
        if (array == null) {
            return;
        }

        // array.get hands back V8 values as handles, such as the undefined pushed for null. Each
        // Releasable element is released before the array itself is closed.
        for (int i = 0; i < array.length(); i++) {
            Object param = array.get(i);
            if (param instanceof Releasable) {
                ((Releasable) param).release();
            }
        }
        array.close();
    }

    @Override
    public void executeVoidFunction(Object context, String function,
            Object[] args) throws PluginException {
        V8Array params = null;
        try {
            params = toV8Array(args);
            this.runtime.executeVoidFunction(function, params);
        } catch (Exception e) {
            handleScriptException(e, function);
        } finally {
            releaseArray(params);
        }
    }

    private static void handleScriptException(final Exception e,
            String function) throws PluginException {
        try {
            // The exception is rethrown only so the catch clauses can dispatch on its type. The
            // more specific V8 types are caught before V8RuntimeException, and every branch
            // throws, so this method never returns normally.
            throw e;
        } catch (V8ScriptException e1) {
            String message = e1.getMessage();
            MediaLog.logInfo("Neo.JSV8Session", "Exception message: "+ message);
            // A message containing this marker becomes FunctionNotDefinedException, which
            // ScriptHandler does not log as an error. Any other script error becomes a
            // UserPluginException.
            if (message.contains("__FUNCTION_NOT_DEFINED_EXCEPTION__")) {
                throw new FunctionNotDefinedException(function, e1);
            } else {
                throw new UserPluginException("script error: in " + function + " " + e1.toString(), e1);
            }
        } catch (V8ResultUndefined e1) {
            throw new UserPluginException("undefined result of " + function + " ", e1);
        } catch (V8RuntimeException e1) {
            throw new UserPluginException("script error: in " + function + " " + e1.toString(), e1);
        } catch (Exception e1) {
            // Exceptions outside the V8 types become a plain PluginException.
            throw new PluginException("unknown script error: in " + function + " " + e1.toString(), e1);
        }
    }
}
