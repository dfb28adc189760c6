/*
 * Runnable that hides the playback controls overlay, unless the overlay fragment's
 * autoHideSuppressed flag is set.
 */
package com.ixvano.android.danimestb.ui.fragments;

final class HideControlsTask implements Runnable {

    final PlaybackOverlayFragment.HideOverlayHost host;

    HideControlsTask(PlaybackOverlayFragment.HideOverlayHost host) {
        this.host = host;
    }

    @Override
    public final void run() {
        PlaybackOverlayFragment.HideOverlayHost host = this.host;
        // The flag is read when the task runs, not when it is created, so setting it after
        // scheduling still stops the hide.
        if (!host.overlayFragment.autoHideSuppressed) {
            host.overlayFragment.hideControlsOverlay(true);
        }
    }
}
