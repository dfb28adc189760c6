// Stand-in for J2V8's V8Array: a script array held by Rhino, with the push and read members this
// app uses; part of a small replacement of com.eclipsesource.v8.
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Unlike J2V8, whose members throw IllegalStateException once the array is released, no member
 * here checks the released flag, so pushes and reads still work on this array after release or
 * close.
 */
public class V8Array extends V8Object {

    public V8Array(V8 runtime) {
        super(runtime, newArray(runtime));
    }

    V8Array(V8 runtime, Scriptable array) {
        super(runtime, array);
    }

    private static Scriptable newArray(V8 runtime) {
        Context cx = enter();
        try {
            return cx.newArray(runtime.object, 0);
        } finally {
            Context.exit();
        }
    }

    public int length() {
        return (int) ((NativeArray) object).getLength();
    }

    private V8Array append(Object value) {
        ScriptableObject.putProperty(object, length(), value);
        return this;
    }

    public V8Array push(int value) {
        return append(value);
    }

    public V8Array push(boolean value) {
        return append(value);
    }

    public V8Array push(double value) {
        return append(value);
    }

    public V8Array push(String value) {
        return append(value);
    }

    public V8Array push(V8Value value) {
        return append(toJs(value));
    }

    public V8Array push(Object value) {
        return append(toJs(value));
    }

    /** Raw Rhino values, in order, as call arguments. */
    Object[] values() {
        Object[] values = new Object[length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = ScriptableObject.getProperty(object, i);
        }
        return values;
    }

    private Object value(int index) {
        return ScriptableObject.getProperty(object, index);
    }

    public Object get(int index) {
        return toJava(value(index));
    }

    public int getType(int index) {
        return typeOf(value(index));
    }

    public String getString(int index) {
        Object value = value(index);
        if (!(value instanceof CharSequence)) {
            throw new V8ResultUndefined("element " + index + " is not a string");
        }
        return value.toString();
    }

    public V8Array getArray(int index) {
        Object value = value(index);
        if (!(value instanceof NativeArray)) {
            throw new V8ResultUndefined("element " + index + " is not an array");
        }
        return new V8Array(runtime, (Scriptable) value);
    }

    public byte[] getBytes(int index, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (int) Context.toNumber(value(index + i));
        }
        return bytes;
    }
}
