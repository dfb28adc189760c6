/*
 * Starts the grid fragment's entrance transition; TitleGridFragment.onCreate posts it to the main
 * looper with a 500 ms delay.
 */
package com.ixvano.android.danimestb.ui.fragments;

final class EntranceTransitionRunnable implements Runnable {
    final TitleGridFragment fragment;

    EntranceTransitionRunnable(final TitleGridFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.startEntranceTransition();
    }
}
