// Stand-in for J2V8's V8Object: a script object held by Rhino, with the property, call and
// Java-method members this app uses; part of a small replacement of com.eclipsesource.v8.
package com.eclipsesource.v8;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;

/**
 * Unlike J2V8, whose members throw IllegalStateException once the object is released, no member
 * here checks the released flag, so add, get, call and registerJavaMethod still work on the Rhino
 * object after release or close.
 */
public class V8Object extends V8Value {

    public V8Object(V8 runtime) {
        this(runtime, newObject(runtime));
    }

    V8Object(V8 runtime, Scriptable object) {
        super(runtime, object);
    }

    private static Scriptable newObject(V8 runtime) {
        Context cx = enter();
        try {
            return cx.newObject(runtime.object);
        } finally {
            Context.exit();
        }
    }

    public V8Object add(String key, int value) {
        return put(key, value);
    }

    public V8Object add(String key, boolean value) {
        return put(key, value);
    }

    public V8Object add(String key, double value) {
        return put(key, value);
    }

    public V8Object add(String key, String value) {
        return put(key, value);
    }

    public V8Object add(String key, V8Value value) {
        return put(key, toJs(value));
    }

    public V8Object addUndefined(String key) {
        return put(key, Undefined.instance);
    }

    private V8Object put(String key, Object value) {
        ScriptableObject.putProperty(object, key, value);
        return this;
    }

    private Object get(String key) {
        return ScriptableObject.getProperty(object, key);
    }

    public String getString(String key) {
        Object value = get(key);
        if (value == null) {
            return null;
        }
        if (!(value instanceof CharSequence)) {
            throw new V8ResultUndefined(key + " is not a string");
        }
        return value.toString();
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        if (!(value instanceof Boolean)) {
            throw new V8ResultUndefined(key + " is not a boolean");
        }
        return (Boolean) value;
    }

    public V8Array getArray(String key) {
        Object value = get(key);
        if (!(value instanceof NativeArray)) {
            throw new V8ResultUndefined(key + " is not an array");
        }
        return new V8Array(runtime, (Scriptable) value);
    }

    public V8Object twin() {
        return new V8Object(runtime, object);
    }

    public void executeVoidFunction(String name, V8Array parameters) {
        runtime.call(object, name, parameters);
    }

    /** Makes a Java method callable from scripts as jsName, with arguments of the given types. */
    public V8Object registerJavaMethod(final Object receiver, String javaName, String jsName, final Class<?>[] types) {
        final Method method;
        try {
            method = receiver.getClass().getMethod(javaName, types);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
        return put(jsName, function(runtime.object, new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    Object arg = i < args.length ? args[i] : Undefined.instance;
                    values[i] = fromJs(arg, types[i]);
                }
                try {
                    return Context.javaToJS(method.invoke(receiver, values), scope);
                } catch (InvocationTargetException e) {
                    throw new WrappedException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new WrappedException(e);
                }
            }
        }));
    }

    /** Gives a Java-backed function the scope's Function prototype, so call and apply work. */
    static BaseFunction function(Scriptable scope, BaseFunction function) {
        function.setParentScope(scope);
        function.setPrototype(ScriptableObject.getFunctionPrototype(scope));
        return function;
    }

    private static Object fromJs(Object arg, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return (int) Context.toNumber(arg);
        }
        if (type == long.class || type == Long.class) {
            return (long) Context.toNumber(arg);
        }
        if (type == double.class || type == Double.class) {
            return Context.toNumber(arg);
        }
        if (type == boolean.class || type == Boolean.class) {
            return Context.toBoolean(arg);
        }
        if (type == String.class) {
            return (arg == null || arg == Undefined.instance) ? null : Context.toString(arg);
        }
        return arg;
    }

    static V8RuntimeException toV8Exception(RuntimeException e) {
        if (e instanceof RhinoException) {
            return new V8ScriptException(e.getMessage(), e);
        }
        if (e instanceof V8RuntimeException) {
            return (V8RuntimeException) e;
        }
        return new V8RuntimeException(String.valueOf(e), e);
    }

    static Function function(Scriptable object, String name) {
        Object value = ScriptableObject.getProperty(object, name);
        if (!(value instanceof Function)) {
            throw new V8ScriptException("TypeError: " + name + " is not a function", null);
        }
        return (Function) value;
    }
}
