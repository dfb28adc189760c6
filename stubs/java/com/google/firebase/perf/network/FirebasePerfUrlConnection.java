// Stand-in for Firebase Performance's URL connection wrapper (firebase-perf is not served): hands
// the connection back unchanged, with no performance tracing.
package com.google.firebase.perf.network;

public final class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
