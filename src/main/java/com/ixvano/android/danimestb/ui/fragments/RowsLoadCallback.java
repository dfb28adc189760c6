/*
 * Handles the episode-list result for the title detail screen and then chains the next request. On
 * success it stores the TitleEpisodes in detail, sets up the play action, fills episodeAdapter,
 * installs a ListRow presenter built from the list's focus index, starts the entrance transition,
 * and requests related contents with the stored contentId and contentKey for DetailLoadCallback.
 * On failure it shows the detail error dialog with the fragment's finishListener.
 */
package com.ixvano.android.danimestb.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.leanback.widget.ListRow;

import com.ixvano.android.danimestb.R;
import com.ixvano.android.danimestb.command.Command;
import com.ixvano.android.danimestb.command.request.RelatedContentsRequest;

import java.util.ArrayList;

import app.model.ContentItem2;
import app.model.TitleEpisodes;
import app.ui.support.ErrorDialogs;

final class RowsLoadCallback implements Command.CommandListener {
    final TitleDetailFragment fragment;
    final int contentId;
    final String contentKey;

    RowsLoadCallback(final TitleDetailFragment fragment, final int contentId, final String contentKey) {
        this.fragment = fragment;
        this.contentId = contentId;
        this.contentKey = contentKey;
    }

    @Override
    public final void onResult(final Command.CommandResult result) {
        if (result.isSuccess()) {
            fragment.detail.episodeList = (TitleEpisodes) result.arg(1);
            TitleDetailFragment.setupPlayAction(fragment);
            // Without an episode adapter the play action is still set up, but no rows are filled
            // and the related-contents request is skipped.
            if (fragment.episodeAdapter == null) {
                return;
            }
            for (final ContentItem2 item : (ArrayList<ContentItem2>) fragment.detail.episodeList.episodes) {
                fragment.episodeAdapter.add(item);
            }
            // The row presenter carries the episode list's focus index, so ListRow rows use that
            // selected position.
            fragment.presenterSelector.addClassPresenter(ListRow.class, new TitleDetailFragment.SelectedPositionRowPresenter(fragment.detail.episodeList.getFocusIndex()));
            fragment.startEntranceTransition();

            //start request related series categories.
            if (fragment.getActivity() != null) {
                new RelatedContentsRequest(fragment.getActivity(), contentId, contentKey).start(new DetailLoadCallback(fragment));
            }
        } else {
            DialogInterface.OnClickListener finishListener = fragment.finishListener;
            final Activity activity = fragment.getActivity();
            // A dialog cannot be shown on a missing or finishing activity, so the error is then
            // not shown at all.
            if (activity != null && !activity.isFinishing()) {
                ErrorDialogs.showErrorDialog(fragment.getActivity(), result, R.string.error_detail_title,
                    R.string.error_detail_message, finishListener);
            }
        }
    }
}
