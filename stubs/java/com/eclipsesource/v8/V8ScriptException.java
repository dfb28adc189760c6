// Stand-in for J2V8's V8ScriptException: a script threw or failed to compile (Rhino's error
// message is kept); part of a small replacement of com.eclipsesource.v8 over Rhino.
package com.eclipsesource.v8;

public class V8ScriptException extends V8RuntimeException {
    public V8ScriptException(String message, Throwable cause) {
        super(message, cause);
    }
}
