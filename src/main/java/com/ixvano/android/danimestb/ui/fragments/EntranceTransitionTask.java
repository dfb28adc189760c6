/*
 * Runnable that starts the given search fragment's entrance transition; SearchResultFragment posts
 * it with a delay.
 */
package com.ixvano.android.danimestb.ui.fragments;

final class EntranceTransitionTask implements Runnable {
    final SearchResultFragment fragment;

    EntranceTransitionTask(SearchResultFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        this.fragment.startEntranceTransition();
    }
}
