// Stand-in for J2V8's Releasable (no J2V8 build runs on Linux Arm): part of a small replacement
// of the com.eclipsesource.v8 members this app calls, running scripts on Rhino.
package com.eclipsesource.v8;

public interface Releasable {
    void release();
}
