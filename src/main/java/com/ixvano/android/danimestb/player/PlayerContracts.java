/*
 * Declares empty callback interfaces that PlayerPresenter implements; they only group and type the
 * player event handlers.
 */
package com.ixvano.android.danimestb.player;

interface PlayerContracts {
    interface CompletionListener {
    }

    interface SeekCompleteListener {
    }

    interface PluginErrorListener {
    }

    interface VideoSizeListener {
    }

    interface PreparedListener {
    }

    interface BufferingListener {
    }

    interface ErrorListener {
    }

    interface InfoListener {
    }

    interface PluginPrepareListener {
    }
}
