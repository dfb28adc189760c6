/*
 * Starts video playback for an activity from a saved resume point, from a title's episode list or
 * from a single episode. Requests run in a chain. ResumeRequest hands its result to
 * FallbackCommandListener, which calls back into playFromEpisodes or playEpisode. playFromEpisodes
 * fetches the episode list and then calls playEpisode, which fetches the video file and opens
 * PlaybackOverlayActivity. The loading flag is shared with FallbackCommandListener and keeps the
 * public entry points from starting a second chain while one is running.
 */
package app.ui.support;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.ixvano.android.danimestb.R;
import com.ixvano.android.danimestb.command.Command;
import util.AccountActions;
import com.ixvano.android.danimestb.command.request.EpisodeListRequest;
import com.ixvano.android.danimestb.command.request.ResumeRequest;
import com.ixvano.android.danimestb.command.request.VideoFileRequest;
import com.ixvano.android.danimestb.ui.activities.PlaybackOverlayActivity;

import app.model.PlaybackInfo;
import app.model.TitleEpisodes;
import app.player.VideoQuality;

public final class ContinueWatchManager {

    /**
     * Set when a request starts and cleared in each result callback. It is package-visible so
     * FallbackCommandListener can clear it.
     */
    boolean loading;
    /**
     * When true, clicking an error dialog button finishes the activity; each public entry point
     * overwrites it.
     */
    private boolean finishOnError;
    /**
     * Sent in the playback Intent as play_trigger_click_time. It is updated on every entry even
     * while a chain is running, so the running chain sends the latest value.
     */
    private long triggerClickTime;
    final FragmentActivity activity;

    /**
     * Given to every request as its dialog listener and also used for the error dialogs shown
     * here.
     */
    private final DialogInterface.OnClickListener errorListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (activity != null && finishOnError) {
                        activity.finish();
                    }
                }
            };

    public ContinueWatchManager(final FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Play video from episode list.
     */
    final void playFromEpisodes(final int mode, final String contentId, final String episodeId) {
        loading = true;
        AccountActions.showProgress(activity);
        final EpisodeListRequest request = new EpisodeListRequest(activity, mode, contentId);
        request.setDialogListener(errorListener);
        request.start(new Command.CommandListener() {
            @Override
            public void onResult(Command.CommandResult result) {
                loading = false;

                // The activity may be finishing by the time the request answers; in that case
                // nothing more is done.
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                if (result.isSuccess()) {

                    // pass the episode list along when the title has several episodes
                    final TitleEpisodes episodes = (TitleEpisodes) result.arg(1);
                    // The requested episodeId is preferred and focusEpisodeId is used when it is
                    // null. A single-episode title ignores episodeId and plays its focus episode
                    // with no list.
                    if (episodes.episodeCount > 1) {
                        ContinueWatchManager.this.playEpisode(
                                mode, episodeId != null ? episodeId : episodes.focusEpisodeId, episodes);
                    } else {
                        ContinueWatchManager.this.playEpisode(mode, episodes.focusEpisodeId, null);
                    }
                } else {
                    // A dialog is shown only when arg(1) is empty, and progress is hidden either
                    // way. On success, progress stays up until the request in playEpisode answers.
                    if (result.arg(1) == null) {
                        ErrorDialogs.showErrorDialog(
                                activity,
                                result,
                                R.string.error_title_episode_not_play,
                                R.string.error_desc_episode_not_play,
                                errorListener);
                    }
                    AccountActions.hideProgress(activity);
                }
            }
        });
    }

    final void playEpisode(final int mode, final String episodeId, final TitleEpisodes episodes) {
        loading = true;
        AccountActions.showProgress(activity);
        // Target quality comes from the default_quality preference and falls back to the rank of
        // VideoQuality.HIGHEST.
        final int targetQuality = PreferenceReader.getIntPref(
                activity,
                VideoQuality.HIGHEST.getRank(),
                "default_quality");
        final VideoFileRequest request = new VideoFileRequest(
                activity,
                episodeId,
                mode,
                targetQuality);
        request.setDialogListener(errorListener);
        request.start(new Command.CommandListener() {
            @Override
            public void onResult(Command.CommandResult result) {
                loading = false;

                if (activity == null || activity.isFinishing()) {
                    return;
                }

                // Progress is hidden before branching because this is the last request in the
                // chain.
                AccountActions.hideProgress(activity);
                if (result.isSuccess()) {
                    final PlaybackInfo video = (PlaybackInfo) result.arg(1);
                    final Intent intent = new Intent(activity, PlaybackOverlayActivity.class);
                    intent.putExtra("video_file", video);
                    // episodes is null when a single episode is played, so the extra is then null.
                    intent.putExtra("episode_list", episodes);
                    intent.putExtra("play_trigger_click_time", triggerClickTime);
                    activity.startActivity(intent);
                } else if (!result.isWarning() && result.arg(1) == null) {
                    ErrorDialogs.showErrorDialog(
                            activity,
                            result,
                            R.string.error_title_episode_not_play,
                            R.string.error_desc_episode_not_play,
                            errorListener);
                }
            }
        });
    }

    public final void playLastWatched(final long triggerClickTime) {
        // Resuming always finishes the activity on error. The flag and click time are stored even
        // while a request is running, but no new request starts then.
        finishOnError = true;
        this.triggerClickTime = triggerClickTime;
        if (!loading) {
            loading = true;
            AccountActions.showProgress(activity);
            final ResumeRequest request = new ResumeRequest(activity, true);
            request.setDialogListener(errorListener);
            request.start(new FallbackCommandListener(this));
        }
    }

    /**
     * Start playback.
     *
     * @param mode the request mode.
     * @param titleId the ID of the Title.
     * @param episodeId the ID of the Episode.
     */
    public final void startPlayback(
            final int mode,
            final String titleId,
            final String episodeId,
            final boolean finishOnError,
            final long triggerClickTime) {

        this.finishOnError = finishOnError;
        this.triggerClickTime = triggerClickTime;

        if (!loading) {
            playFromEpisodes(mode, titleId, episodeId);
        }
    }

    /**
     * Plays video with the specified Episode ID.
     */
    public final void startEpisodePlayback(
            final boolean finishOnError, final String episodeId, final int mode, final long triggerClickTime) {

        this.finishOnError = finishOnError;
        this.triggerClickTime = triggerClickTime;

        if (!loading) {
            playEpisode(mode, episodeId, null);
        }
    }

    /**
     * Only replaces the stored time, which takes effect in the next playback Intent that is built.
     */
    public final void setTriggerClickTime(long triggerClickTime) {
        this.triggerClickTime = triggerClickTime;
    }

}
