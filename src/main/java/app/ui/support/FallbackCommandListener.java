/*
 * Handles the answer to the resume request started by ContinueWatchManager.playLastWatched. On
 * success it continues playback from the stored point; on failure it reopens MainActivity in a
 * fresh task, unless an error dialog is already showing.
 */
package app.ui.support;

import android.content.Context;
import android.content.Intent;

import com.ixvano.android.danimestb.command.Command;
import util.AccountActions;
import com.ixvano.android.danimestb.ui.activities.MainActivity;

import app.model.ContinueData;

final class FallbackCommandListener implements Command.CommandListener {

    final ContinueWatchManager owner;
    /**
     * Fixed at 2 and passed as the request mode to both follow-up calls.
     */
    final int mode;

    FallbackCommandListener(ContinueWatchManager owner) {
        this.owner = owner;
        mode = 2;
    }

    @Override
    public void onResult(Command.CommandResult result) {
        // Cleared before the finishing check so that a later entry point can start again; progress
        // is hidden even when the next request shows it again.
        owner.loading = false;
        AccountActions.hideProgress(owner.activity);

        if (owner.activity == null || owner.activity.isFinishing()) {
            return;
        }

        if (result.isSuccess()) {
            // start from continue point
            final ContinueData continueData = (ContinueData) result.arg(1);
            // Type 5 plays the episode directly; any other type goes through the title's episode
            // list.
            if (continueData.type == 5) {
                owner.playEpisode(mode, continueData.episodeId, null);
            } else {
                owner.playFromEpisodes(mode, continueData.titleId, continueData.episodeId);
            }
        } else {
            // An error dialog already on screen takes precedence, and no navigation happens.
            if (ErrorDialogs.hasActiveDialog()) {
                return;
            }

            final Context context = owner.activity;
            final Intent intent = new Intent(context, MainActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            // The flags clear the current task and start MainActivity at the root of a new one,
            // with no_continue_check set to true.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("no_continue_check", true);
            context.startActivity(intent);
        }
    }
}
