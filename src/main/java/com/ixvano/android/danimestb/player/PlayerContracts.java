package com.ixvano.android.danimestb.player;

/**
 * Marker interfaces; none declares methods, so implementing them requires nothing.
 */
interface PlayerContracts {
    interface PreparedListener {
    }

    interface FocusListener {
    }

    interface InfoListener {
    }

    interface SourceListener {
    }

    interface ReleaseListener {
    }

    interface CompletionListener {
    }

    interface SeekListener {
    }

    interface ErrorListener {
    }

    interface LifecycleListener {
    }
}
