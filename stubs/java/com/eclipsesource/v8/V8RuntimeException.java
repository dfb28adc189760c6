// Stand-in for J2V8's V8RuntimeException: an error raised while running a script; part of a
// small replacement of com.eclipsesource.v8 over Rhino.
package com.eclipsesource.v8;

public class V8RuntimeException extends RuntimeException {
    public V8RuntimeException(String message) {
        super(message);
    }

    public V8RuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
