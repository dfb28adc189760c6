/*
 * Routes clicks on the title detail screen's actions by numeric ID to TitleDetailFragment helpers,
 * reading category, title ID and episode from the fragment's detail. IDs 2 and 3 both load a
 * series page, with page arguments 1 and 2, and each reports a mylist click (true for 2, false for
 * 3); ID 2 also logs a "mylist" play event. ID 1 starts episode playback, and other IDs do
 * nothing.
 */
package com.ixvano.android.danimestb.ui.fragments;

import androidx.leanback.widget.Action;
import androidx.leanback.widget.OnActionClickedListener;

/**
 * OnActionClickedListener for the actions of the title detail screen
 */
final class DetailActionClickListener implements OnActionClickedListener {
    final TitleDetailFragment fragment;

    DetailActionClickListener(final TitleDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onActionClicked(Action action) {
        if (action.getId() == 2L) {
            TitleDetailFragment.loadSeriesPage(fragment, fragment.detail.category, fragment.detail.titleId, 1);
            TitleDetailFragment.trackPlayEvent(fragment, "mylist", fragment.detail.titleId);
            TitleDetailFragment.trackMylistClick(fragment, fragment.detail.titleId, true);
        } else if (action.getId() == 3L) {
            TitleDetailFragment.loadSeriesPage(fragment, fragment.detail.category, fragment.detail.titleId, 2);
            TitleDetailFragment.trackMylistClick(fragment, fragment.detail.titleId, false);
        } else if (action.getId() == 1L) {
            // Needs detail.episode to be set. The current time is recorded as the watch
            // moment.
            fragment.tracker.startEpisodePlayback(false, fragment.detail.episode.episodeId,
                fragment.detail.category, System.currentTimeMillis());
        }
    }
}
