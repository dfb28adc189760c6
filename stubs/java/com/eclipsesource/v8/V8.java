// Stand-in for J2V8's V8 runtime (J2V8 has no Linux Arm build): one Rhino top-level scope per
// runtime, used from the thread that created it; runs scripts and calls global functions, with the
// members this app calls. Part of a small replacement of com.eclipsesource.v8 over Rhino.
package com.eclipsesource.v8;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class V8 extends V8Object {
    private static final V8Value UNDEFINED_VALUE = new V8Object(null, null);

    private V8(Scriptable scope) {
        super(null, scope);
    }

    /**
     * Unlike J2V8, which checks on each call that a runtime is used from the thread holding its
     * locker and throws otherwise, this stub makes no thread check: each call enters a Rhino
     * Context on whichever thread it runs on.
     */
    public static V8 createV8Runtime() {
        Context cx = enter();
        try {
            return new V8(cx.initStandardObjects());
        } finally {
            Context.exit();
        }
    }

    public static V8Value getUndefined() {
        return UNDEFINED_VALUE;
    }

    @Override
    public V8 getRuntime() {
        return this;
    }

    public void executeVoidScript(String script, String name, int lineNumber) {
        Context cx = enter();
        try {
            cx.evaluateString(object, script, name, lineNumber + 1, null);
        } catch (RuntimeException e) {
            throw toV8Exception(e);
        } finally {
            Context.exit();
        }
    }

    public void executeVoidFunction(String name, V8Array parameters) {
        call(object, name, parameters);
    }

    public String executeStringFunction(String name, V8Array parameters) {
        Object result = call(object, name, parameters);
        if (!(result instanceof CharSequence)) {
            throw new V8ResultUndefined(name + " returned no string");
        }
        return result.toString();
    }

    public int executeIntegerFunction(String name, V8Array parameters) {
        Object result = call(object, name, parameters);
        if (!(result instanceof Number) || ((Number) result).doubleValue() != ((Number) result).intValue()) {
            throw new V8ResultUndefined(name + " returned no integer");
        }
        return ((Number) result).intValue();
    }

    public double executeDoubleFunction(String name, V8Array parameters) {
        Object result = call(object, name, parameters);
        if (!(result instanceof Number)) {
            throw new V8ResultUndefined(name + " returned no number");
        }
        return ((Number) result).doubleValue();
    }

    /** Makes a Java callback a global script function; scripts' this becomes its receiver. */
    public void registerJavaMethod(final JavaVoidCallback callback, String name) {
        ScriptableObject.putProperty(object, name, function(object, new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                V8Array parameters = new V8Array(V8.this, cx.newArray(V8.this.object, args));
                callback.invoke(new V8Object(V8.this, thisObj), parameters);
                return Undefined.instance;
            }
        }));
    }

    Object call(Scriptable receiver, String name, V8Array parameters) {
        Context cx = enter();
        try {
            Object[] args = parameters == null ? new Object[0] : parameters.values();
            return function(receiver, name).call(cx, object, receiver, args);
        } catch (RuntimeException e) {
            throw toV8Exception(e);
        } finally {
            Context.exit();
        }
    }
}
