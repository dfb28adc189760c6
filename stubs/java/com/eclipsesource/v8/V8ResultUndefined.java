// Stand-in for J2V8's V8ResultUndefined: a value was missing or not of the type asked for; part
// of a small replacement of com.eclipsesource.v8 over Rhino.
package com.eclipsesource.v8;

public class V8ResultUndefined extends V8RuntimeException {
    public V8ResultUndefined(String message) {
        super(message);
    }
}
