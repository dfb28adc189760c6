// Stand-in for J2V8's V8Value: a Java handle on a script value held by Rhino (a Scriptable, or
// none for undefined); part of a small replacement of com.eclipsesource.v8 over Rhino.
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public abstract class V8Value implements Releasable {
    public static final int NULL = 0;
    public static final int INTEGER = 1;
    public static final int DOUBLE = 2;
    public static final int BOOLEAN = 3;
    public static final int STRING = 4;
    public static final int V8_ARRAY = 5;
    public static final int V8_OBJECT = 6;
    public static final int V8_FUNCTION = 7;
    public static final int UNDEFINED = 99;

    protected final V8 runtime;
    final Scriptable object;
    private boolean released;

    V8Value(V8 runtime, Scriptable object) {
        this.runtime = runtime;
        this.object = object;
    }

    public V8 getRuntime() {
        return runtime;
    }

    public boolean isUndefined() {
        return object == null;
    }

    public boolean isReleased() {
        return released;
    }

    /**
     * Only sets the flag that isReleased reports. In J2V8, release frees the script handle and any
     * later use of it throws; here the Rhino object stays in place and usable through this handle.
     */
    public void close() {
        released = true;
    }

    @Override
    public void release() {
        close();
    }

    /** The Rhino value a Java argument stands for. */
    static Object toJs(Object value) {
        if (value instanceof V8Value) {
            Scriptable object = ((V8Value) value).object;
            return object == null ? Undefined.instance : object;
        }
        if (value instanceof Long || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        return value;
    }

    /** The Java value for a Rhino value: a handle for objects, else a boxed primitive. */
    Object toJava(Object value) {
        if (value == null || value == Undefined.instance || value == Scriptable.NOT_FOUND) {
            return value == null ? null : V8.getUndefined();
        }
        if (value instanceof NativeArray) {
            return new V8Array(runtime, (Scriptable) value);
        }
        if (value instanceof Scriptable) {
            return new V8Object(runtime, (Scriptable) value);
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return d == (int) d ? (Object) (int) d : (Object) d;
        }
        return value;
    }

    static int typeOf(Object value) {
        if (value == null) {
            return NULL;
        }
        if (value == Undefined.instance || value == Scriptable.NOT_FOUND) {
            return UNDEFINED;
        }
        if (value instanceof NativeArray) {
            return V8_ARRAY;
        }
        if (value instanceof org.mozilla.javascript.Function) {
            return V8_FUNCTION;
        }
        if (value instanceof Scriptable) {
            return V8_OBJECT;
        }
        if (value instanceof CharSequence) {
            return STRING;
        }
        if (value instanceof Boolean) {
            return BOOLEAN;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return d == (int) d ? INTEGER : DOUBLE;
        }
        return UNDEFINED;
    }

    static Context enter() {
        Context cx = Context.enter();
        if (cx.getOptimizationLevel() != -1) {
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
        }
        return cx;
    }
}
