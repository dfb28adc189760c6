/*
 * Reports resume points for the current stream through ResumeInfoManager. startLoading stamps the
 * position and time and opens a session only when a keep-alive URL exists. stopLoading stores the
 * final position, updates the resume point and stops the session. submitPendingRequest stops a
 * session without updating. isLoading keeps each session from being started or stopped twice.
 * playState and the fields shared with PlaybackStateFactory give the manager a live view of
 * playback, and manager results go to the listener as codes 200 and -4.
 */
package app.player;

import android.widget.MediaController;

import androidx.fragment.app.FragmentActivity;

import app.model.PlaybackState2;
import app.model2.DownloadCallback;
import app.model2.MediaRequest;
import app.model2.ResumeInfoManager;
import app.ui.support.UserAgentProvider;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.ui.fragments.PlaybackOverlayFragment;

import java.util.HashMap;

/**
 * Keeps track on given video and user's playback resume requests.
 */
public final class PlaybackController {
    /**
     * Package-visible so that PlaybackStateFactory can read the live player position.
     */
    final MediaController.MediaPlayerControl playerControls;
    private final PlaybackListener listener;
    final PlaybackState2 mediaInfo;

    private final ResumeInfoManager downloader;
    private boolean isLoading;
    /**
     * Set to 1 by markPlaying and startLoading, 2 by markSeeking and 0 by stopLoading;
     * PlaybackStateFactory reports it.
     */
    private int playState;

    public PlaybackController(final FragmentActivity activity, final PlaybackState2 mediaInfo,
                              final MediaControlAdapter controls, final PlaybackListener listener) {
        this.playerControls = controls;
        this.mediaInfo = mediaInfo;
        this.listener = listener;
        this.downloader = new ResumeInfoManager(activity);
        // The database is opened before any request reaches the manager.
        this.downloader.initDatabase();
    }

    /**
     * Static accessor that lets PlaybackStateFactory read the private play state.
     */
    static int getPlayState(PlaybackController controller) {
        return controller.playState;
    }

    /**
     * Ends an open session without storing a new resume point; it does nothing when no session is
     * open.
     */
    public final void submitPendingRequest() {
        if (this.isLoading) {
            this.downloader.stopPlayback(this.buildRequest());
            this.isLoading = false;
        }
    }

    public final void markSeeking() {
        this.playState = 2;
    }

    public final void markPlaying() {
        this.playState = 1;
    }

    /**
     * A negative position leaves the stored position and timestamp unchanged.
     */
    public final void startLoading(int position) {
        final PlaybackState2 mediaInfo = this.mediaInfo;
        if (mediaInfo != null && position >= 0) {
            mediaInfo.setPosition(position);
            mediaInfo.setTimestamp(System.currentTimeMillis() / 1000L);
        }

        // Returns when a session is already open or the keep-alive URL is empty, so each session
        // starts once.
        if (this.isLoading || mediaInfo.getKeepAliveUrl() == null || mediaInfo.getKeepAliveUrl().length() == 0) {
            return;
        }

        this.isLoading = true;
        this.playState = 1;

        final MediaRequest request = this.buildRequest();
        // The callback is set before the lookup so that results from this session reach the
        // overlay.
        this.downloader.setCallback(this.overlayCallbacks);
        final MediaRequest currentRequest2 = this.downloader.loadResumeInfo(request);

        // Playback reporting starts only when the manager returns a request, with a User-Agent
        // header derived from the keep-alive URL.
        if (currentRequest2 != null) {
            currentRequest2.toString();
            HashMap<String, String> headers = new HashMap<>();
            headers.put("User-Agent", UserAgentProvider.getUserAgent(MyApplication.getInstance().getApplicationContext(), mediaInfo.getKeepAliveUrl()));

            this.downloader.startPlayback(currentRequest2, headers, new PlaybackStateFactory(this));
        }
    }

    public final void saveCurrentPosition() {
        // Passes the player's current position, so the saved resume point matches what is on
        // screen.
        stopLoading(playerControls.getCurrentPosition());
    }

    /**
     * Stores the given position (or the saved one when negative) and ends the resume session.
     */
    public final void stopLoading(int position) {
        PlaybackState2 mediaInfo = this.mediaInfo;
        if (mediaInfo == null || this.downloader == null) {
            return;
        }
        if (!this.isLoading || (mediaInfo.getKeepAliveUrl() == null || mediaInfo.getKeepAliveUrl().length() == 0)) {
            return;
        }
        // A negative position falls back to the stored one, so stopLoading(-1) saves the last
        // known point.
        if (position < 0) {
            position = mediaInfo.getPosition();
        }
        PlaybackState2 mediaInfo2 = this.mediaInfo;
        if (mediaInfo2 != null && position >= 0) {
            mediaInfo2.setPosition(position);
            mediaInfo2.setTimestamp(System.currentTimeMillis() / 1000L);
        }
        final MediaRequest currentRequest2 = this.downloader.loadResumeInfo(this.buildRequest());
        // With no request from the manager, the session is closed with a freshly built request and
        // no resume point is updated.
        if (currentRequest2 == null) {
            this.downloader.stopPlayback(this.buildRequest());
            this.isLoading = false;
            return;
        }
        new HashMap<String, String>().put("User-Agent", UserAgentProvider.getUserAgent(
                        MyApplication.getInstance().getApplicationContext(),
                        this.mediaInfo.getKeepAliveUrl()));
        currentRequest2.toString();
        // Play state 0 makes PlaybackStateFactory report the stored position instead of the live
        // player position.
        this.playState = 0;
        this.downloader.updateResumePoint(currentRequest2);
        this.downloader.stopPlayback(currentRequest2);
        this.isLoading = false;
    }

    /**
     * The interface is empty, but the callbacks below cast the listener to
     * PlaybackOverlayFragment, so any other listener type fails there.
     */
    public interface PlaybackListener {
    }

    private final DownloadCallback overlayCallbacks = new DownloadCallback() {
        @Override
        public final void onSuccess() {
            ((PlaybackOverlayFragment) listener).handleErrorCode(200);
        }

        @Override
        public final void onError() {
            ((PlaybackOverlayFragment) listener).handleErrorCode(-4);
        }
    };

    /**
     * Each call builds a new request from the current mediaInfo, so position and timestamp changes
     * made just before show up in it.
     */
    private MediaRequest buildRequest() {
        MediaRequest request = new MediaRequest();
        request.multiDeviceState = 1;
        request.serviceId = "streaming.example";
        request.contentId = mediaInfo.getEpisodeId();
        request.uri = mediaInfo.getStreamUrl();
        request.backgroundPlay = 1;
        request.keepAliveInterval = (int) Math.ceil(mediaInfo.getKeepAliveInterval() / 60);
        request.resumeInfoUrl = mediaInfo.getKeepAliveUrl();
        request.resumeInfoUrlExpiration = 0L;
        request.resumePointLastUpdate = mediaInfo.getTimestamp();
        request.resumePoint = mediaInfo.getPosition();
        return request;
    }

}
