// Stand-in for J2V8's JavaVoidCallback: a Java function that scripts call; part of a small
// replacement of com.eclipsesource.v8 over Rhino.
package com.eclipsesource.v8;

public interface JavaVoidCallback {
    void invoke(V8Object receiver, V8Array parameters);
}
