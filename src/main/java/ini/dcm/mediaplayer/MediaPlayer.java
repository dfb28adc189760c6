/*
 * Exposes a listener-based media player API that forwards each call to a single IbisPlayer and
 * reports player events back through a Handler. Player callbacks and internal work post Messages
 * to EventHandler. EventHandler runs on the constructing thread's looper, or else the main looper,
 * and calls whichever listener is registered for that message code. External SubRip, WebVTT and
 * NTTML subtitles are loaded by a SubtitleTask that a Timer runs every 100 ms. That task polls the
 * playback position and posts timed text through the same handler, while TTML sources go straight
 * to the player. Callers set a data source (or server ads) before using the track methods, since
 * that step creates the subtitle task; then they prepare, start, and finally release, which stops
 * the timer for good.
 */
package ini.dcm.mediaplayer;



import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.exoplayer2.video.VideoSize;


import ini.dcm.mediaplayer.common.Subtitle;
import ini.dcm.mediaplayer.common.SubtitleLoader;
import ini.dcm.mediaplayer.common.TimedTextCue;
import ini.dcm.mediaplayer.common.TrackController;
import ini.dcm.mediaplayer.ibis.IbisPlayer;
import ini.dcm.mediaplayer.ibis.OnScreenAlertView;
import mediaplayer.ibis.drm.Config;
import mediaplayer.ibis.drm.KeyResponseInfo;
import mediaplayer.ibis.drm.OfflineLicenseUtil;
import ini.dcm.mediaplayer.metadata.MetaData;
import ini.dcm.mediaplayer.plugin.NativePlugin;
import subtitle.CueBuilder;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;


/**
 * Public facade whose mutable fields are used from the caller thread, the event looper and the
 * Timer thread without a shared lock; only alertView is guarded by lock, and subtitle state is
 * guarded by the SubtitleTask's own monitor.
 */
@SuppressWarnings("WeakerAccess")
public class MediaPlayer {

    /**
     * Error and info codes reach listeners as the arg1/arg2 values of MEDIA_ERROR and MEDIA_INFO
     * messages; the negative codes below are also produced by SubtitleTask.toErrorCode for
     * subtitle load failures.
     */
    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = 1;
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING = 2;

    /**
     * toErrorCode assigns this to MalformedURLException and IllegalArgumentException raised while
     * loading an external subtitle.
     */
    public static final int MEDIA_ERROR_MALFORMED = -1007;
    public static final int MEDIA_ERROR_UNSUPPORTED = -1010;
    /**
     * toErrorCode assigns this to any IOException that isn't a MalformedURLException or
     * UnknownHostException, for example an HTTP status outside 2xx from loadSubtitle.
     */
    public static final int MEDIA_ERROR_IO = -1004;

    /**
     * MEDIA_INFO_* values travel as arg1 of a MEDIA_INFO message and are named for the log by
     * messageName.
     */
    public static final int MEDIA_INFO_UNKNOWN = 1;
    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    public static final int MEDIA_INFO_NOT_SEEKABLE = 801;

    /**
     * Posted by SubtitleTask after at least one external subtitle source has produced tracks, so
     * the caller can re-read getTrackInfo.
     */
    public static final int MEDIA_INFO_TIMEDTEXT_TRACK_CHANGED = 100001;

    public static final int MEDIA_INFO_CURRENT_PLAYING_BANDWIDTH = 100104;
    @SuppressWarnings("WeakerAccess")
    public static final int MEDIA_INFO_TUNNELED_VIDEO_PLAYBACK_ENABLED = 100105;
    public static final int MEDIA_INFO_VIDEO_FRAME_DROP = 100106;
    public static final int MEDIA_INFO_VIDEO_BUFFER_OVERFLOW = 100107;
    public static final int MEDIA_INFO_KEY_CHANGE = 100108;
    public static final int MEDIA_INFO_LOAD_COMPLETE = 100109;

    public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;

    // for timed text
    @SuppressWarnings("unused")
    public static final int MEDIA_INFO_UNSUPPORTED_SUBTITLE = 901;
    /**
     * Posted by SubtitleTask when a subtitle load fails with SocketTimeoutException; arg2 carries
     * toErrorCode's result and obj the source URI string.
     */
    @SuppressWarnings("unused")
    public static final int MEDIA_INFO_SUBTITLE_TIMED_OUT = 902;
    /**
     * Posted for every other subtitle load failure, with the same arg2 and obj layout as
     * MEDIA_INFO_SUBTITLE_TIMED_OUT.
     */
    public static final int MEDIA_INFO_TIMEDTEXT_ERROR = 100201;

    /**
     * Message code for errors; EventHandler passes arg1, arg2 and the Throwable in obj to
     * handleError, then cancels the subtitle task.
     */
    private static final int MEDIA_ERROR = 100;

    /**
     * Message code for license results; obj must be a HashMap holding "license-info" and
     * "license-error" entries, and arg2 is the request id handed to the listener.
     */
    private static final int MEDIA_LICENSE_RESPONSE = 202;
    /**
     * Message code for informational events; arg1 selects the MEDIA_INFO_* code and arg2/obj are
     * passed to OnInfoListener unchanged.
     */
    private static final int MEDIA_INFO = 200;

    /**
     * TTML is handed to the player as an external source; the other three types are parsed by
     * SubtitleTask, which isTimedTextMimeType enforces.
     */
    public static final String MEDIA_MIMETYPE_TEXT_NTTML = "application/nttml+xml";
    public static final String MEDIA_MIMETYPE_TEXT_SUBRIP = "application/x-subrip";
    public static final String MEDIA_MIMETYPE_TEXT_TTML = "application/ttml+xml";
    public static final String MEDIA_MIMETYPE_TEXT_WEBVTT = "text/vtt";

    /**
     * Gives a readable label for an info code in the debug log only; codes without a case, such as
     * 901, log as "undef", and the result is never sent to listeners.
     */
    private static String messageName(int what) {

        switch (what) {

            case MEDIA_INFO_KEY_CHANGE: return "KEY_CHANGE";
            case MEDIA_INFO_LOAD_COMPLETE: return "MEDIA_INFO_LOAD_COMPLETE";
            case MEDIA_INFO_TUNNELED_VIDEO_PLAYBACK_ENABLED:
                return "TUNNELED_VIDEO_PLAYBACK_ENABLED";
            case MEDIA_INFO_VIDEO_FRAME_DROP: return "VIDEO_FRAME_DROP";
            case MEDIA_INFO_VIDEO_BUFFER_OVERFLOW: return "VIDEO_BUFFER_OVERFLOW";
            case MEDIA_INFO_BUFFERING_END: return "BUFFERING_END";
            case MEDIA_INFO_BUFFERING_START: return "BUFFERING_START";
            case MEDIA_INFO_UNKNOWN: return "UNKNOWN";
            case MEDIA_INFO_VIDEO_RENDERING_START: return "VIDEO_RENDERING_START";
            case MEDIA_INFO_VIDEO_TRACK_LAGGING: return "VIDEO_TRACK_LAGGING";
            case MEDIA_INFO_CURRENT_PLAYING_BANDWIDTH:
                return "CURRENT_PLAYING_BANDWIDTH";
            case 100103:
                return "CURRENT_STREAMING_BANDWIDTH";
            case 802: return "METADATA_UPDATE";
            case MEDIA_INFO_NOT_SEEKABLE: return "NOT_SEEKABLE";
            case 800: return "BAD_INTERLEAVING";
            case 100000: return "CUSTOM_BASE";

            case MEDIA_INFO_TIMEDTEXT_TRACK_CHANGED: return "TIMEDTEXT_TRACK_CHANGED";
            case MEDIA_INFO_TIMEDTEXT_ERROR: return "TIMEDTEXT_ERROR";
            default: return "undef";
        }
    }

    /**
     * Assigned once by createIbisPlayer in the constructor; release and reset call into it but
     * never clear it, so later calls still reach the released player.
     */
    private IbisPlayer ibisPlayer = null;

    /**
     * Last state set by start, pause, stop, completion or error; together with screenOnRequested
     * it decides the keep-screen-on flag.
     */
    private boolean playing;
    /**
     * setPlayingState acquires or releases this only when it is non-null, and release() does not
     * clear it.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Set by setDisplay and cleared by setSurface; updateScreenOn can only control the screen
     * through a holder.
     */
    private SurfaceHolder surfaceHolder;
    private boolean screenOnRequested;

    /**
     * Taken from setDataSource or from the server-ads object; attachAlertView needs it to build
     * the alert view.
     */
    private Context context;
    /**
     * Counts from the last prepared event, cleared by reset; timedTextTrackCount decides whether a
     * newly added external subtitle is auto-selected.
     */
    private int timedTextTrackCount;
    private int audioTrackCount;
    private int videoTrackCount;

    /**
     * Created lazily by scheduleSubtitleTask and dropped by cancelSubtitleTask on reset, release
     * or error; getTrackInfo, selectTrack and deselectTrack throw IllegalStateException while it
     * is null.
     */
    private SubtitleTask subtitleTask = null;

    /**
     * One Timer per instance; release cancels and nulls it, after which scheduleSubtitleTask
     * creates no new task.
     */
    private Timer timer;

    /**
     * Always bound to the main looper so alert-view work runs on the UI thread regardless of which
     * thread calls in.
     */
    private Handler mainHandler;
    /**
     * Guards alertView creation and use, and is also the monitor runOnMainSync waits on.
     */
    private final Object lock = new Object();

    private MediaClientAds mediaClientAds;
    private MediaServerAds mediaServerAds;
    /**
     * Created asynchronously on the main thread by attachAlertView; the QoE case reads it under
     * lock and skips it while it is still null.
     */
    private OnScreenAlertView alertView;
    private ViewGroup alertContainer;

    /**
     * Each listener below is replaced by its setter and called only from EventHandler on the event
     * looper; a null listener makes the matching event a no-op.
     */
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnBufferingUpdateListener bufferingUpdateListener;
    private OnSeekCompleteListener seekCompleteListener;
    private OnVideoSizeChangedListener videoSizeChangedListener;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;
    private OnTimedTextListener timedTextListener;
    /**
     * Package-private, unlike the other listener fields.
     */
    OnTimedTextCuesListener timedTextCuesListener;
    private OnLicenseAcquiredListener licenseAcquiredListener;
    private OnQoEAlertListener qoeAlertListener;
    /**
     * Null only when neither the current nor the main looper exists; every event, including cues
     * from the player, goes through it.
     */
    private EventHandler eventHandler;

    /**
     * Sets up both handlers and the subtitle timer before creating the player, because the player
     * is built with eventHandler and reports everything through it.
     */
    public MediaPlayer() {
        Initializer.initialize();
        MediaLog.logEnter(String.format(Locale.US, "Version: %s",
                "1276e1a17f3a82be15fb2cc76a0a1c435de24a93 Fri, 27 Oct 2023 15:55:09 +0900"));

        // Listeners run on the thread that constructed this object if it has a looper; otherwise
        // events fall back to the main thread.
        Looper looper = Looper.myLooper();
        if (looper != null) {
            eventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else {
            eventHandler = null;
        }

        mainHandler = new Handler(Looper.getMainLooper());
        // The timer thread runs at most one SubtitleTask at a time, because scheduleSubtitleTask
        // only creates one when none exists.
        timer = new Timer();
        createIbisPlayer();

        MediaLog.logExit("<void>");
    }

    /**
     * Does nothing, so player, timer and alert view are freed only by an explicit release().
     */
    @Override
    protected void finalize() {
    }

    /**
     * Forwards to the full overload with no configuration and no plugin; customData becomes the
     * license request post data.
     */
    public static void acquireLicense(Context context, UUID uuid, String contentUri,
                                      String licenseUrl, String licenseHeaders, String customData, OnLicenseAcquiredListener listener) {
        MediaLog.logEnter(String.format(Locale.US, "context: %s, uuid: %s, contentUri: %s, licenseUrl: %s, licenseHeaders: %s, customData: %s, listener: %s",
                context, uuid, contentUri, licenseUrl, licenseHeaders, customData, listener));

        acquireLicense(context, uuid, contentUri, licenseUrl, licenseHeaders, customData, listener,
                null, null);
        MediaLog.logExit("<void>");
    }

    /**
     * Returns PlayReadyAgent.getInstance(context), which may throw IOException; the exit log makes
     * one extra getInstance call before the returned one.
     */
    @Nullable
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static PlayReadyAgent getPlayReadyAgent(
            @NonNull Context context) throws IOException {
        MediaLog.logEnter(String.format(Locale.US, "context: %s", context));

        MediaLog.logExit(String.format(Locale.US, "%s", PlayReadyAgent
                .getInstance(context)));
        return PlayReadyAgent.getInstance(context);
    }

    /**
     * Deletes the stored offline license for contentUri through OfflineLicenseUtil; no player
     * instance is involved.
     */
    public static void removeLicense(Context context, String contentUri) {
        MediaLog.logEnter(String.format(Locale.US, "context: %s contentUri: %s", context, contentUri));

        OfflineLicenseUtil olu = new OfflineLicenseUtil(context);
        olu.removeLicense(contentUri);

        MediaLog.logExit("<void>");
    }

    /**
     * Runs DRM provisioning with the given configuration and then clears every stored offline
     * license; true means both steps finished, and any exception from either is logged and turns
     * into false.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    public static boolean revokeProvisioning(Context context, PlayerConfiguration playerConfiguration) {
        try {
            IbisPlayer.provisionDrm(context, playerConfiguration);

            OfflineLicenseUtil olu = new OfflineLicenseUtil(context);
            olu.clearStoredLicenses();

            return true;
        } catch (Exception e) {
            MediaLog.e("MediaPlayer", "revoke provisioning failed.", e);
            return false;
        }
    }

    public void addTimedTextSource(String path, String mimeType) {
        MediaLog.logEnter(String.format(Locale.US,
                "path: %s, mimeType: %s", path, mimeType));

        ensurePlayer();

        if (MEDIA_MIMETYPE_TEXT_TTML.equals(mimeType)) {

            ibisPlayer.addExternalSource(path, mimeType);
        } else {
            ibisPlayer.checkPlayableState();

            if (!isTimedTextMimeType(mimeType)) {
                throw new IllegalArgumentException(
                        "Illegal mimeType for timed text source: " + mimeType);
            }

            Uri uri = Uri.parse(path); // throws NullPointerException for null path

            if (uri.getScheme() != null &&
                    uri.getScheme().length() != 0 &&
                    !uri.getScheme().toLowerCase(Locale.US).equals("file")) {

                throw new IllegalArgumentException("invalid path " + path);
            }

            // Creates the task if setDataSource has not already done so; this overload leaves
            // selectedIndex unchanged, so auto-selection depends on its previous value.
            scheduleSubtitleTask();
            subtitleTask.addSource(uri, mimeType);

            MediaLog.logExit("<void>");
        }
    }

    /**
     * Indexes follow getTrackInfo: player tracks first (video, audio, text), then external
     * subtitles. With 3 player tracks and 2 external ones, index 4 is external track 1 and index 5
     * throws. Only text tracks can be deselected on the player side; a video or audio index is
     * accepted and ignored.
     */
    public void deselectTrack(int index) {
        MediaLog.logEnter(String.format(Locale.US, "index: %d", index));

        ensurePlayer();

        TrackInfo[] trackInfo = collectTracks();

        if (subtitleTask == null) {
            throw new IllegalStateException("Invalid state");
        }

        List<TrackInfo> sourceTrackInfo = subtitleTask.getTrackInfos();

        // Parsed as (past player tracks and past external tracks) or negative, which rejects
        // anything outside the combined range.
        if ((index >= trackInfo.length) &&
                ((index - trackInfo.length) >= (sourceTrackInfo.size())) ||
                (index < 0)) {

            throw new IllegalArgumentException("Invalid select index : " + index);
        }

        if (index < trackInfo.length) {
            if (trackInfo[index].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                ibisPlayer.clearTrackSelection(trackInfo[index].mRendererIndex, trackInfo[index].mTrackIndex);
            }
        } else {
            int selectIndex = index - trackInfo.length;
            // selectSubtitleTrack(i, false) clears every external track, not only track i, because
            // it also unselects all the others.
            subtitleTask.selectSubtitleTrack(selectIndex, false);
        }

        MediaLog.logExit("<void>");
    }

    public void enableTunneledVideoPlayback() {
        MediaLog.logEnter("");

        ibisPlayer.setTunnelingEnabled(true);

        MediaLog.logExit("<void>");
    }

    public Map<String, String> getAudioCodecInfo() {
        MediaLog.logEnter("");

        ensurePlayer();

        MediaLog.logExit(String.format(Locale.US, "%s", ibisPlayer.getAudioCodecInfo()));
        return ibisPlayer.getAudioCodecInfo();
    }

    /**
     * Returns 0 when there is no player instead of throwing.
     */
    public int getAudioSessionId() {
        MediaLog.logEnter("");

        if (ibisPlayer != null) {
            MediaLog.logExit(String.format("%s", ibisPlayer.getAudioSessionId()));
            return ibisPlayer.getAudioSessionId();
        }

        MediaLog.logExit("0");
        return 0;
    }

    /**
     * The player position in milliseconds is used directly as epoch milliseconds of the Date;
     * returns null without a player.
     */
    public Date getCurrentDate() {
        MediaLog.logEnter("");

        if (ibisPlayer != null) {
            MediaLog.logExit(String.format(Locale.US, "%s", new Date(ibisPlayer.getCurrentPosition())));
            return new Date(ibisPlayer.getCurrentPosition());
        }

        MediaLog.logExit("null");
        return null;
    }

    /**
     * Not logged because SubtitleTask calls it every 100 ms; the player's long position is
     * truncated to int, and 0 is returned without a player.
     */
    public int getCurrentPosition() {

        if (ibisPlayer != null) {
            return (int) ibisPlayer.getCurrentPosition();
        }

        return 0;
    }

    /**
     * The name goes through mapDrmConfigKey, so "SUPPORTED_MEDIA_DRM_SCHEME" reads the same
     * AppConfig entry that setDrmConfig writes.
     */
    public String getDrmConfig(String name) {
        MediaLog.logEnter(String.format(Locale.US, "name: %s", name));

        MediaLog.logExit(String.format(Locale.US, "%s", AppConfig.getInstance().get(mapDrmConfigKey(name))));
        return AppConfig.getInstance().get(mapDrmConfigKey(name));
    }

    /**
     * Returns -1 both without a player and when the duration is unknown; otherwise the millisecond
     * value is narrowed to int.
     */
    public int getDuration() {
        MediaLog.logEnter("");

        if (ibisPlayer != null) {
            long duration = ibisPlayer.getDuration();
            MediaLog.logExit(String.format(Locale.US, "%d", duration));
            // C.TIME_UNSET marks an unknown duration
            return (duration == C.TIME_UNSET) ? -1 : (int) duration;
        }

        MediaLog.logExit("-1");
        return -1;
    }

    /**
     * Returns null without a player; otherwise the player's metadata as reported at call time.
     */
    public MetaData getMediaMetaData() {
        MediaLog.logEnter("");

        if (ibisPlayer == null) {
            MediaLog.logExit("null");
            return null;
        }

        MediaLog.logExit(String.format(Locale.US, "%s", ibisPlayer.getMetaData()));
        return ibisPlayer.getMetaData();
    }

    public NonSilentResponse getNonSilentResponse() {
        MediaLog.logEnter("");

        if (ibisPlayer == null) {
            MediaLog.logExit("null");
            return null;
        }

        MediaLog.logExit(String.format(Locale.US, "%s", ibisPlayer.getNonSilentResponse()));
        return ibisPlayer.getNonSilentResponse();
    }

    public int getSpeed() {
        MediaLog.logEnter("");

        ensurePlayer();
        MediaLog.logExit(String.format(Locale.US, "%s", ibisPlayer.getPlaybackSpeed()));
        return ibisPlayer.getPlaybackSpeed();
    }

    /**
     * Builds the combined index space used by selectTrack and deselectTrack: player video, audio
     * and text tracks in collectTracks order, followed by external subtitle tracks in load order.
     * Throws IllegalStateException before a data source or server ads has created the subtitle
     * task.
     */
    public TrackInfo[] getTrackInfo() {
        MediaLog.logEnter("");

        ensurePlayer();

        if (subtitleTask == null) {
            throw new IllegalStateException("Invalid state");
        }

        ArrayList<TrackInfo> trackInfo = new ArrayList<>();
        TrackInfo[] playerTrack = collectTracks();

        for (TrackInfo track : playerTrack) {
            trackInfo.add(track);
        }

        List<TrackInfo> subtitleTrack = subtitleTask.getTrackInfos();
        trackInfo.addAll(subtitleTrack);

        MediaLog.logExit(String.format(Locale.US, "%s", trackInfo));
        return trackInfo.toArray(new TrackInfo[trackInfo.size()]);
    }

    public Map<String, String> getVideoCodecInfo() {
        MediaLog.logEnter("");

        ensurePlayer();

        MediaLog.logExit(String.format(Locale.US, "%s", ibisPlayer.getVideoCodecInfo()));
        return ibisPlayer.getVideoCodecInfo();
    }

    public int getVideoHeight() {
        Locale locale = Locale.US;
        MediaLog.logEnter(String.format(locale, ""));

        if (ibisPlayer != null) {
            MediaLog.logExit(String.format(locale, "%d", ibisPlayer.getVideoHeight()));
            return ibisPlayer.getVideoHeight();
        }

        MediaLog.logExit(String.format(locale, "0"));
        return 0;
    }

    public int getVideoWidth() {
        Locale locale = Locale.US;
        MediaLog.logEnter(String.format(locale, ""));

        if (ibisPlayer != null) {
            MediaLog.logExit(String.format(locale, "%d", ibisPlayer.getVideoWidth()));
            return ibisPlayer.getVideoWidth();
        }

        MediaLog.logExit(String.format(locale, "0"));
        return 0;
    }

    public boolean isLive() {
        MediaLog.logEnter("");

        MediaLog.logExit(String.format(Locale.US, "%s", ibisPlayer.isLive()));
        return ibisPlayer.isLive();
    }

    /**
     * Returns false without a player rather than throwing.
     */
    public boolean isLooping() {
        MediaLog.logEnter("");

        if(ibisPlayer != null) {
            MediaLog.logExit(String.format(Locale.US, "%s", ibisPlayer.isLooping()));
            return ibisPlayer.isLooping();
        }

        MediaLog.logExit("false");
        return false;
    }

    /**
     * Asks the player directly rather than the playing field, so it reflects the player's own
     * state after completion or an error.
     */
    public boolean isPlaying() {
        MediaLog.logEnter("");

        ensurePlayer();

        MediaLog.logExit(String.format(Locale.US, "%s", ibisPlayer.isPlaying()));
        return ibisPlayer.isPlaying();
    }

    /**
     * The playing flag is cleared first so the wake lock and keep-screen-on are dropped even if
     * the player call throws.
     */
    public void pause() {
        MediaLog.logEnter(String.format(Locale.US, ""));

        ensurePlayer();
        setPlayingState(false);
        ibisPlayer.pause();

        MediaLog.logExit("<void>");
    }

    /**
     * Attaches the alert view first so QoE alerts can be shown from the start. With server ads,
     * preparation is left to the ads component through awaitPreparation; otherwise the player
     * prepares from the default position (-1) with false where prepareAsync passes true, and then
     * its seek parameters are refreshed. Unlike prepareAsync, this path does not apply a
     * PlayerConfiguration.
     */
    public void prepare() {
        MediaLog.logEnter(String.format(Locale.US, ""));

        ensurePlayer();

        attachAlertView();

        if (this.mediaServerAds != null) {
            ibisPlayer.awaitPreparation(false);
            MediaLog.logExit("<void>");
        } else {
            ibisPlayer.prepare(-1L, false);
            ibisPlayer.updateSeekParameters();
            MediaLog.logExit("<void>");
        }
    }

    /**
     * Same as prepareAsync(-1, null): default start position and no configuration.
     */
    public void prepareAsync() {
        MediaLog.logEnter(String.format(Locale.US, ""));

        prepareAsync(-1, null);
        MediaLog.logExit("<void>");
    }

    /**
     * Tears down in order: player, client ads, server ads, then the playing flag (dropping the
     * wake lock and screen-on), alert view, subtitle task, and finally the timer. Nulling the
     * timer means no subtitle task can be scheduled again on this instance. Messages already
     * queued on eventHandler are not removed here, unlike in reset.
     */
    public void release() {
        MediaLog.logEnter("");

        if (ibisPlayer != null) {
            ibisPlayer.release();
        }
        if (this.mediaClientAds != null) {
            this.mediaClientAds.reset();
        }
        if (this.mediaServerAds != null) {
            this.mediaServerAds.release();
        }

        setPlayingState(false);
        updateScreenOn();
        detachAlertView();
        cancelSubtitleTask();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        MediaLog.logExit("<void>");
    }

    /**
     * Returns the object to a reusable state: player and ads are reset, the subtitle task is
     * dropped, but the timer is kept so a later setDataSource can schedule a new task. Pending
     * events are discarded so a stale prepared or completion message from the old source never
     * reaches listeners.
     */
    public void reset() {
        MediaLog.logEnter("");

        if (ibisPlayer != null) {
            ibisPlayer.reset();
        }
        if (this.mediaClientAds != null) {
            this.mediaClientAds.reset();
        }
        if (this.mediaServerAds != null) {
            this.mediaServerAds.release();
        }

        setPlayingState(false);
        cancelSubtitleTask();

        // The counts go back to 0, which makes a later addTimedTextSource(Context, Uri, String)
        // auto-select its first track again.
        timedTextTrackCount = audioTrackCount = videoTrackCount = 0;

        if (eventHandler != null) {
            eventHandler.removeCallbacksAndMessages(null);
        }

        detachAlertView();

        MediaLog.logExit("<void>");
    }

    /**
     * Passes false as the player's second seek argument.
     */
    public void seekTo(int msec) {
        MediaLog.logEnter(String.format(Locale.US, "msec: %d", msec));

        ensurePlayer();
        ibisPlayer.seekTo(msec, false);

        MediaLog.logExit("<void>");
    }

    /**
     * A null representations array means all representations with override enabled; for a track
     * with 3 representations that becomes {0, 1, 2}. A caller-supplied array is passed with
     * override disabled. Index validation and the index space match deselectTrack.
     */
    public void selectTrack(int index, int[] representations) {
        MediaLog.logEnter(String.format(Locale.US, "index: %d, representations: %s",
                index, Arrays.asList(representations)));

        ensurePlayer();

        boolean overrideEnable = true;
        TrackInfo[] trackInfo = collectTracks();

        if (subtitleTask == null) {
            throw new IllegalStateException("Invalid state");
        }

        List<TrackInfo> sourceTrack = subtitleTask.getTrackInfos();

        if ((index >= trackInfo.length) &&
                ((index - trackInfo.length) >= sourceTrack.size()) ||
                (index < 0)) {

            throw new IllegalArgumentException("Invalid select index : " + index);
        }

        if (index < trackInfo.length) {

            // The default list is built from this track's own representation count, so an empty
            // track yields an empty array.
            if (representations == null) {
                int trackCount = trackInfo[index].getRepresentations().length;
                representations = new int[trackCount];

                for (int i = 0; i < trackCount; i++) {
                    representations[i] = i;
                }

                overrideEnable = true;

            } else {
                overrideEnable = false;
            }

            // an embedded text track replaces any selected external subtitle
            if (sourceTrack.size() > 0) {
                if (trackInfo[index].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    // Index 0 with false clears every external track, because selectSubtitleTrack
                    // unselects every index other than the one given.
                    subtitleTask.selectSubtitleTrack(0, false);
                }
            }

            ibisPlayer.selectTracks(trackInfo[index].mRendererIndex, trackInfo[index].mTrackIndex,
                    representations, overrideEnable);
        } else {
            // Clears all embedded text selections first, so only the chosen external track
            // produces text.
            for (int i = 0; i < trackInfo.length; ++i) {
                if (trackInfo[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    ibisPlayer.clearTrackSelection(trackInfo[i].mRendererIndex, trackInfo[i].mTrackIndex);
                }
            }

            int selectIndex = index - trackInfo.length;
            // Selecting external track k also unselects every other external track and resets
            // their lastText so they re-send text when reselected.
            subtitleTask.selectSubtitleTrack(selectIndex, true);

        }

        MediaLog.logExit("<void>");
    }

    /**
     * Only stores the container; the view is built by prepare or prepareAsync, so this must come
     * first, and detachAlertView clears it on reset or release.
     */
    public void setAlertView(ViewGroup viewGroup) {
        MediaLog.logEnter(String.format(Locale.US, "viewGroup: %s", viewGroup));

        ensurePlayer();
        this.alertContainer = viewGroup;

        MediaLog.logExit("<void>");
    }

    public void setAudioSessionId(int sessionId) {
        MediaLog.logEnter(String.format(Locale.US, "sessionId: %d", sessionId));

        ensurePlayer();
        ibisPlayer.setAudioSessionId(sessionId);

        MediaLog.logExit("<void>");
    }

    /**
     * The map becomes the player's request headers; it is formatted with toString for the log
     * before the player check.
     */
    public void setContentInfo(Map<String, String> contentInfo) {
        MediaLog.logEnter(String.format(Locale.US, "contentInfo: %s", contentInfo.toString()));

        ensurePlayer();
        ibisPlayer.setRequestHeaders(contentInfo);

        MediaLog.logExit("<void>");
    }

    public void setDataSource(Context context, Uri uri) {
        MediaLog.logEnter(String.format(Locale.US, "context: %s, uri: %s", context, uri));

        setDataSource(context, uri, null);

        MediaLog.logExit("<void>");
    }

    /**
     * The new holder takes over the keep-screen-on flag, which is recomputed immediately from the
     * current playing state.
     */
    public void setDisplay(SurfaceHolder surfaceHolder) {
        MediaLog.logEnter(String.format(Locale.US, "surfaceHolder: %s", surfaceHolder));

        ensurePlayer();
        this.surfaceHolder = surfaceHolder;
        ibisPlayer.setDisplay(surfaceHolder);
        updateScreenOn();

        MediaLog.logExit("<void>");
    }

    /**
     * Writes through AppConfig.getInstance(), the same store getDrmConfig reads, after aliasing
     * the name.
     */
    public void setDrmConfig(String name, String value) {
        MediaLog.logEnter(String.format(Locale.US, "name: %s, value: %s", name, value));

        AppConfig.getInstance().set(mapDrmConfigKey(name), value);

        MediaLog.logExit("<void>");
    }

    /**
     * Only one public name is aliased; any other name is used as the key unchanged. A null name
     * throws NullPointerException because a switch on a String dereferences it.
     */
    private static String mapDrmConfigKey(String name) {
        switch (name) {
            case "SUPPORTED_MEDIA_DRM_SCHEME":
                return "player.supportedMediaDrmScheme";
            default:
                return name;
        }
    }

    /**
     * Returns silently without a player, and then skips the exit log.
     */
    public void setHdrContent(boolean isHdrContent) {
        MediaLog.logEnter(String.format(Locale.US, "isHdrContent: %s",
                isHdrContent));

        if (ibisPlayer == null) {
            return;
        }

        ibisPlayer.setHdrContent(isHdrContent);

        MediaLog.logExit("<void>");
    }

    /**
     * Negative values fall back to 8000 ms, so -1 becomes 8000, and the result is applied as the
     * player's minimum buffer duration.
     */
    public void setHttpDataConnectTimeout(int msec) {

        if (msec < 0) {
            msec = 8000;
        }

        ibisPlayer.setMinBufferMs(msec);
    }

    /**
     * Negative values fall back to 8000 ms, and the result is applied as the player's maximum
     * buffer duration.
     */
    public void setHttpDataSourceReadTimeout(int msec) {

        if (msec < 0) {
            msec = 8000;
        }

        ibisPlayer.setMaxBufferMs(msec);
    }

    public void setLooping(boolean looping) {
        MediaLog.logEnter(String.format("looping: %s", looping));

        if(ibisPlayer != null) {
            ibisPlayer.setLooping(looping);
        }

        MediaLog.logExit("<void>");
    }

    /**
     * The ads object is kept and attached only when a player exists; otherwise the call only logs.
     */
    public void setMediaClientAds(MediaClientAds mediaClientAds) {
        MediaLog.logEnter(String.format(Locale.US, "mediaClientAds: ",
                mediaClientAds));

        if (ibisPlayer != null) {
            this.mediaClientAds = mediaClientAds;
            this.mediaClientAds.attachPlayer(ibisPlayer);
            ibisPlayer.setClientAds(this.mediaClientAds);
        }

        MediaLog.logExit("<void>");
    }

    /**
     * Rejects null before logging. The ads object supplies the context, and with a player present
     * it also supplies the data source through its event handler instead of a URI. DRM config and
     * the subtitle task are set up the same way setDataSource does, so getTrackInfo works
     * afterwards, and prepare then waits on awaitPreparation.
     */
    public void setMediaServerAds(MediaServerAds mediaServerAds) {
        if (mediaServerAds == null) {
            throw new IllegalArgumentException("mediaServerAds is null.");
        }

        MediaLog.logEnter(String.format(Locale.US, "mediaServerAds: ",
                mediaServerAds));

        this.mediaServerAds = mediaServerAds;
        this.context = this.mediaServerAds.getContext();

        if (this.ibisPlayer != null) {
            this.mediaServerAds.attachIbisPlayer(this.ibisPlayer);
            this.ibisPlayer.setDataSource(this.context, this.mediaServerAds.getEventHandler());
        }

        Config.init(context);
        scheduleSubtitleTask();

        MediaLog.logExit("<void>");
    }

    public void setNativePlugin(NativePlugin nativePlugin) {
        MediaLog.logEnter(String.format(Locale.US, "plugin: %s", nativePlugin));

        ensurePlayer();
        ibisPlayer.setPlugin(nativePlugin);

        MediaLog.logExit("<void>");
    }

    /**
     * Replaces the single stored listener; passing null unregisters it, since EventHandler checks
     * for null before each call.
     */
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener bufferingUpdateListener) {
        MediaLog.logEnter(String.format(Locale.US, "listener: %s",
                bufferingUpdateListener));

        this.bufferingUpdateListener = bufferingUpdateListener;
        MediaLog.logExit("");
    }

    public void setOnCompletionListener(OnCompletionListener completionListener) {
        MediaLog.logEnter(String.format(Locale.US, "listener: %s",
                completionListener));

        this.completionListener = completionListener;
        MediaLog.logExit("<void>");
    }

    public void setOnErrorListener(OnErrorListener errorListener) {
        MediaLog.logEnter(String.format(Locale.US, "listener: %s",
                errorListener));

        this.errorListener = errorListener;
        MediaLog.logExit("<void>");
    }

    public void setOnInfoListener(OnInfoListener infoListener) {
        MediaLog.logEnter(String.format(Locale.US, "listener: %s",
                infoListener));

        this.infoListener = infoListener;
        MediaLog.logExit("<void>");
    }

    public void setOnLicenseAcquiredListener(OnLicenseAcquiredListener licenseAcquiredListener) {
        MediaLog.logEnter(String.format(Locale.US, "listener: %s",
                licenseAcquiredListener));

        this.licenseAcquiredListener = licenseAcquiredListener;
        MediaLog.logExit("<void>");
    }

    public void setOnPreparedListener(OnPreparedListener preparedListener) {
        MediaLog.logEnter(String.format(Locale.US, "listener: %s",
                preparedListener));

        this.preparedListener = preparedListener;
        MediaLog.logExit("<void>");
    }

    public void setOnQoEAlertListener(OnQoEAlertListener qoeAlertListener) {
        MediaLog.logEnter(String.format(Locale.US, "listener: %s",
                qoeAlertListener));

        this.qoeAlertListener = qoeAlertListener;
        MediaLog.logExit("<void>");
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener seekCompleteListener) {
        MediaLog.logEnter(String.format(Locale.US, "listener: %s",
                seekCompleteListener));

        this.seekCompleteListener = seekCompleteListener;
        MediaLog.logExit("<void>");
    }

    public void setOnTimedTextCuesListener(OnTimedTextCuesListener timedTextCuesListener) {
        MediaLog.logEnter(String.format(Locale.US, "listener: %s",
                timedTextCuesListener));

        this.timedTextCuesListener = timedTextCuesListener;
        MediaLog.logExit("<void>");
    }

    public void setOnTimedTextListener(OnTimedTextListener timedTextListener) {
        MediaLog.logEnter(String.format(Locale.US, "listener: %s",
                    timedTextListener));

            this.timedTextListener = timedTextListener;
            MediaLog.logExit("<void>");
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener videoSizeChangedListener) {
        MediaLog.logEnter(String.format(Locale.US, "listener: %s",
                videoSizeChangedListener));

        this.videoSizeChangedListener = videoSizeChangedListener;
        MediaLog.logExit("<void>");
    }

    /**
     * Only a change triggers work, and the flag has effect only while a SurfaceHolder from
     * setDisplay is set.
     */
    @SuppressWarnings("unused")
    @SuppressLint("WakelockTimeout")
    public void setScreenOnWhilePlaying(boolean screenOn) {
        MediaLog.logEnter(String.format(Locale.US, "screenOn: %s", screenOn));

        if (screenOnRequested != screenOn) {
            screenOnRequested = screenOn;
            updateScreenOn();
        }

        MediaLog.logExit("<void>");
    }

    public void setSpeed(int speed) {
        MediaLog.logEnter(String.format(Locale.US, "speed: %d", speed));

        ensurePlayer();
        ibisPlayer.setPlaybackSpeed(speed);

        MediaLog.logExit("<void>");
    }

    /**
     * Dropping the holder means keep-screen-on is no longer managed for this surface.
     */
    public void setSurface(Surface surface) {
        MediaLog.logEnter(String.format(Locale.US, "surface: %s", surface));

        ensurePlayer();
        surfaceHolder = null; // reset surface holder
        ibisPlayer.setSurface(surface);

        MediaLog.logExit("<void");
    }

    /**
     * Values other than the two scaling constants are ignored without error, so mode 3 leaves the
     * current mode in place.
     */
    public void setVideoScalingMode(int mode) {
        MediaLog.logEnter(String.format(Locale.US, "mode: %d", mode));

        ensurePlayer();

        if (mode == VIDEO_SCALING_MODE_SCALE_TO_FIT
                || mode == VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING) {

            ibisPlayer.setVideoScalingMode(mode);
        }

        MediaLog.logExit("<void>");
    }

    /**
     * Silently ignored without a player.
     */
    public void setVolume(float leftVolume, float rightVolume) {
        MediaLog.logEnter(String.format(Locale.US, "leftVolume: %s, rightVolume: %s",
                leftVolume, rightVolume));

       if(ibisPlayer != null) {
           ibisPlayer.setVolume(leftVolume, rightVolume);
       }

        MediaLog.logExit("<void>");
    }

    /**
     * The wake lock is acquired and keep-screen-on set before the player starts.
     */
    public void start() {
        MediaLog.logEnter(String.format(Locale.US, ""));

        ensurePlayer();
        setPlayingState(true);
        ibisPlayer.start();

        MediaLog.logExit("<void>");
    }

    /**
     * Releases the wake lock and screen-on first, like pause, then stops the player.
     */
    public void stop() {
        MediaLog.logEnter(String.format(Locale.US, ""));

        ensurePlayer();
        setPlayingState(false);
        ibisPlayer.stop();

        MediaLog.logExit("<void>");
    }

    /**
     * Builds the alert view on the main thread, full size and invisible inside the container,
     * under lock so the QoE handler never sees a half-built view. Without both a container and a
     * context, alertView is set to null and QoE view alerts are skipped.
     */
    private void attachAlertView() {

        if (alertContainer != null && context != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        alertView = new OnScreenAlertView(context);
                        alertView.setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                        alertContainer.addView(alertView);
                        alertView.setVisibility(View.INVISIBLE);
                    }
                }
            });
        } else {
            alertView = null;
        }
    }

    /**
     * Cancelling stops future runs, and purge drops the cancelled task from the timer queue.
     * Queued sources and loaded external tracks are lost, and the next scheduleSubtitleTask starts
     * an empty task.
     */
    private void cancelSubtitleTask() {

        if (subtitleTask != null) {
            subtitleTask.cancel();
            subtitleTask = null;

            if (timer != null) {
                timer.purge();
            }
        }
    }

    /**
     * Registers listeners on the new player. Among them only the CueGroup cue callback does work:
     * it posts message 98 with the cue list, so cue conversion and the cues listener run on the
     * event looper rather than on the player's thread.
     */
    private void createIbisPlayer() {
        ibisPlayer = new IbisPlayer(eventHandler);

        ibisPlayer.setVideoListener(new IbisPlayer.VideoListener() {
            @Override
            public void onVideoSizeChanged(int newWidth, int newHeight, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            }

            @Override
            public void onRenderedFirstFrame() {
            }
        });

        // all audio callbacks keep the listener's default behaviour
        ibisPlayer.setAudioListener(new AudioRendererEventListener() {
        });

        // Every callback here is empty, so renderer events such as dropped frames produce no
        // messages.
        ibisPlayer.setVideoRendererListener(new VideoRendererEventListener() {

            @Override
            public void onVideoEnabled(DecoderCounters counters) {

            }

            @Override
            public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

            }

            @Override
            @Deprecated
            public void onVideoInputFormatChanged(Format format) {

            }

            @Override
            public void onVideoInputFormatChanged(Format format, @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {

            }

            @Override
            public void onDroppedFrames(int count, long elapsedMs) {

            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {

            }

            @Override
            public void onRenderedFirstFrame(Object surface, long renderTimeMs) {

            }

            @Override
            public void onVideoCodecError(Exception videoCodecError) {

            }

            @Override
            public void onVideoDecoderReleased(String decoderName) {

            }

            @Override
            public void onVideoDisabled(DecoderCounters counters) {

            }

            @Override
            public void onVideoFrameProcessingOffset(long totalProcessingOffsetUs, int frameCount) {

            }

            public void onVideoLag(int frameCount) {

            }

            public void onVideoRenderingStart() {

            }

            public void onTunneledPlaybackEnabled() {

            }

            public void onVideoProtectionKeyChange(byte[] key) {

            }

            public void onVideoDecodingTimes(long readyTime, int decodingFrameCount, long decodingDuration) {

            }

            public void onConsecutivelyDroppedFrames(long consecutiveDroppedFrameCount, long[] droppedFrameTimes) {

            }
        });

        ibisPlayer.setCueListener(new TextOutput() {
            @Override
            public void onCues(List<com.google.android.exoplayer2.text.Cue> list) {

            }

            @Override
            public void onCues(CueGroup cueGroup) {

                // 98: timed text cues
                MediaPlayer.this.sendEventMessage(
                        98, 0, 0, cueGroup.cues);
            }
        });

        ibisPlayer.setMetadataOutput(new MetadataOutput() {
            @Override
            public void onMetadata(com.google.android.exoplayer2.metadata.Metadata metadata) {
            }
        });
    }

    /**
     * Hides the view synchronously on the main thread, then drops pending main-thread posts, which
     * include an attach still waiting to run. The container is cleared, so the next prepare shows
     * no alerts unless setAlertView is called again.
     */
    private void detachAlertView() {

        if (alertView != null) {
            runOnMainSync(new Runnable() {
                @Override
                public void run() {
                    alertView.hide();
                }
            });
        }

        mainHandler.removeCallbacksAndMessages(null);
        alertContainer = null;
    }

    /**
     * Guard used by most public methods; IllegalStateException is the only failure it raises.
     */
    private void ensurePlayer() {
        if (ibisPlayer == null) {
            throw new IllegalStateException("Player is in an invalid state.");
        }
    }

    // renderer track types: 2 = video, 1 = audio, 3 = text
    private TrackInfo[] collectTracks() {
        // The order video, audio, text fixes the indices handed out by getTrackInfo; changing it
        // shifts every index callers use for selectTrack.
        ArrayList<TrackInfo> trackInfo = new ArrayList<>();
        trackInfo.addAll(getTracksOfType(C.TRACK_TYPE_VIDEO));
        trackInfo.addAll(getTracksOfType(C.TRACK_TYPE_AUDIO));
        trackInfo.addAll(getTracksOfType(C.TRACK_TYPE_TEXT));
        return trackInfo.toArray(new TrackInfo[trackInfo.size()]);
    }

    /**
     * Starts at startPositionMs with no configuration.
     */
    public void prepareAsync(int startPositionMs) {
        MediaLog.logEnter(String.format(Locale.US, "startTime: %s", startPositionMs));

        prepareAsync(startPositionMs, null);
        MediaLog.logExit("<void>");
    }

    /**
     * A null URI is rejected before logging because the log line calls uri.toString(). DRM config
     * and the subtitle task are set up before the player receives the source, and the context is
     * kept for the alert view; headers may be null.
     */
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        if (uri == null)
            throw new IllegalArgumentException("uri is null.");

        MediaLog.logEnter(String.format(Locale.US, "context: %s, uri: %s, headers: %s",
                context, uri.toString(), headers != null ? headers.toString() : null));

        ensurePlayer();

        Config.init(context);
        scheduleSubtitleTask();

        this.context = context;
        ibisPlayer.setDataSource(context, uri.toString(), headers);

        MediaLog.logExit("<void>");
    }

    /**
     * The screen stays on only when it was requested and playback is active: requested and playing
     * gives true, and any other combination gives false.
     */
    private void updateScreenOn() {
        if (surfaceHolder != null) {
            surfaceHolder.setKeepScreenOn(screenOnRequested && playing);
        }
    }

    /**
     * Runs immediately and then every 100 ms. A cancelled TimerTask can't be scheduled again, so a
     * fresh task is created whenever none exists; nothing happens after release has nulled the
     * timer.
     */
    private void scheduleSubtitleTask() {

        if ((timer != null) && (subtitleTask == null)) {
            subtitleTask = new SubtitleTask();
            timer.schedule(subtitleTask, 0L, 100L);
        }
    }

    /**
     * Forwards with no native plugin.
     */
    public static void acquireLicense(Context context, UUID uuid, String contentUri,
                                      String licenseUrl, String licenseHeaders, String licenseRequestPostData,
                                      OnLicenseAcquiredListener listener, @Nullable PlayerConfiguration playerConfiguration) {

        acquireLicense(context, uuid, contentUri, licenseUrl, licenseHeaders,
                licenseRequestPostData, listener, playerConfiguration, null);
    }

    /**
     * Callbacks are bound to the caller's looper, or to the main looper if the caller has none,
     * and a default PlayerConfiguration is used when none is given. AcquireLicenseManager then
     * does the work after start(). The log format has eight placeholders for nine arguments, so
     * the plugin is not printed.
     */
    public static void acquireLicense(Context context, UUID uuid, String contentUri,
                                      String licenseUrl, String licenseHeaders, String licenseRequestPostData,
                                      OnLicenseAcquiredListener listener, @Nullable PlayerConfiguration playerConfiguration,
                                      NativePlugin nativePlugin) {

        MediaLog.logEnter(String.format(Locale.US, "context: %s, uuid: %s, contentUri: %s, licenseUrl: %s, licenseHeaders: %s, customData: %s, listener: %s, configuration: %s",
                context, uuid, contentUri, licenseUrl, licenseHeaders, licenseRequestPostData, listener, playerConfiguration, nativePlugin));

        Looper looper = Looper.myLooper();

        if (looper == null) {
            looper = Looper.getMainLooper();
        }

        if (looper == null) {
            throw new IllegalStateException("No looper thread");
        }

        Handler handler = new Handler(looper);
        PlayerConfiguration sdkConfiguration = playerConfiguration != null ? playerConfiguration : new PlayerConfiguration();

        AcquireLicenseManager manager = new AcquireLicenseManager(context, uuid, contentUri, licenseUrl,
                licenseHeaders, licenseRequestPostData, listener, handler, sdkConfiguration, nativePlugin);

        manager.start();

        MediaLog.logExit("<void>");
    }

    /**
     * Acquires only when not held and releases only when held, so repeated start or pause calls
     * keep the wake lock balanced; screen-on is updated on every call.
     */
    @SuppressLint("WakelockTimeout")
    private void setPlayingState(boolean playing) {

        if (wakeLock != null) {
            if (playing && !wakeLock.isHeld()) {
                wakeLock.acquire();
            } else if (!playing && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        this.playing = playing;
        updateScreenOn();
    }

    /**
     * The configuration, which may be null, is applied before preparation; -1 means the default
     * start position, and server ads replace direct preparation exactly as in prepare().
     */
    public void prepareAsync(int startPositionMs, PlayerConfiguration playerConfiguration) {
        MediaLog.logEnter(String.format(Locale.US, "startTime: %s, playerConfiguration: %s",
                startPositionMs, playerConfiguration));

        ensurePlayer();

        attachAlertView();
        ibisPlayer.setConfiguration(playerConfiguration);

        if (this.mediaServerAds != null) {
            ibisPlayer.awaitPreparation(true);
            MediaLog.logExit("<void>");
        } else {
            ibisPlayer.prepare(startPositionMs, true);
            ibisPlayer.updateSeekParameters();
            MediaLog.logExit("<void>");
        }
    }

    /**
     * Builds one TrackInfo per available track group of a renderer type, or an empty list when the
     * player has no renderer for it (-1). Hidden groups are skipped, but later TrackInfos keep
     * their original group index i, so the index stays valid for the player even with gaps. Each
     * TrackInfo carries per-format bitrates and sizes, an audio channel count and the
     * representative format's mime type, language and name.
     */
    private List<TrackInfo> getTracksOfType(int trackType) {
        int rendererIndex = ibisPlayer.getRendererIndex(trackType);

        if (rendererIndex == -1) {
            return new ArrayList<>();
        }

        int groupCount = ibisPlayer.getTrackGroupCount(rendererIndex);
        List<TrackInfo> trackInfos = new ArrayList<>(groupCount);

        for (int i = 0; i < groupCount; ++i) {
            TrackController.TrackGroupInfo info = ibisPlayer.getTrackGroup(rendererIndex, i);

            if (!info.available) {
                MediaLog.d("MediaPlayer", "hiding unavailable track: t=" + trackType + " index=" + i);
                continue; // ignore unavailable track
            }

            Format[] formats = info.formats;

            // format currently used by the renderer
            Format format = ibisPlayer.getRendererFormat(rendererIndex);

            Format representative = null;
            int channels = -1;

            for (Format groupFormat : formats) {
                // The representative is the format with the highest bitrate, and ties keep the first.
                // Its mime type, language and name describe the whole group.
                if ((representative == null) || (groupFormat.bitrate > representative.bitrate)) {
                    representative = groupFormat;
                }
                // For audio, the channel count is the largest known channel count across the group. The format
                // currently in use by the renderer overrides it when that value is known.
                if (trackType == C.TRACK_TYPE_AUDIO &&
                        groupFormat.channelCount != Format.NO_VALUE &&
                        groupFormat.channelCount > channels) {

                    channels = groupFormat.channelCount;
                }
            }

            // For example, group channel counts of 2 and 6 give 6, but if the renderer is
            // currently decoding a 2-channel format the track reports 2.
            if (trackType == C.TRACK_TYPE_AUDIO && format != null && format.channelCount != Format.NO_VALUE) {
                MediaLog.d("MediaPlayer", "current channel="+ channels + ", real-channel=" + format.channelCount);
                channels = format.channelCount;
            }

            // Parallel arrays with one entry per format, in group order, which become the
            // TrackRepresentations.
            int[] bitrates = new int[formats.length];
            int[] widths = new int[formats.length];
            int[] heights = new int[formats.length];

            for (int r = 0; r < formats.length; ++r) {
                bitrates[r] = formats[r].bitrate;
                widths[r] = formats[r].width;
                heights[r] = formats[r].height;

                // A representation is matched to the renderer's current format by bitrate alone;
                // when the group lacks a size, say width -1 for a 1000000 bps entry, and the
                // renderer format at 1000000 bps knows 1920, the entry gets 1920.
                if (trackType == C.TRACK_TYPE_VIDEO && (format != null)) {
                    if (bitrates[r] == format.bitrate) {
                        if ((widths[r] == Format.NO_VALUE) && (format.width != Format.NO_VALUE)) {
                            MediaLog.d("MediaPlayer", "real-width=" + format.width);
                            widths[r] = format.width;
                        }

                        if ((formats[r].height == Format.NO_VALUE) && (format.height != Format.NO_VALUE)) {
                            MediaLog.d("MediaPlayer", "real-height=" + format.height);
                            heights[r] = format.height;
                        }
                    }
                }
            }

            int sdkTrackType;

            switch (trackType) {
                case C.TRACK_TYPE_VIDEO: // video
                    sdkTrackType = TrackInfo.MEDIA_TRACK_TYPE_VIDEO;
                    break;

                case C.TRACK_TYPE_TEXT: // text
                    sdkTrackType = TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT;
                    break;

                case C.TRACK_TYPE_AUDIO: // audio
                    sdkTrackType = TrackInfo.MEDIA_TRACK_TYPE_AUDIO;
                    break;

                default:
                    sdkTrackType = TrackInfo.MEDIA_TRACK_TYPE_UNKNOWN;
                    break;
            }

            // A missing mime type becomes "" so TrackInfo never stores null here.
            String mimeType = representative.sampleMimeType;
            if (mimeType == null) {
                mimeType = "";
            }

            String language = representative.language;

            // The name falls back to the language before "und" is applied, so a track with neither
            // id nor language gets a null name, which TrackInfo turns into "unknown".
            String name = representative.id;
            if (name == null) {
                name = language;
            }

            if (language == null) {
                language = "und";
            }

            TrackInfo trackInfo =
                    new TrackInfo(rendererIndex, i, sdkTrackType, mimeType, language, name,
                            channels, bitrates, widths, heights);

            trackInfos.add(trackInfo);
        }

        return trackInfos;
    }

    /**
     * Runs the task at once on the main thread. From any other thread it posts the task and blocks
     * on lock until the posted runnable has run and called notify. wait() releases the monitor,
     * which lets the main thread enter it. An interrupt ends the wait early without rethrowing.
     */
    private void runOnMainSync(Runnable runnable) {

        synchronized (lock) {
            Looper myLooper = Looper.myLooper();
            Looper mainLooper = Looper.getMainLooper();

            if ((myLooper == null) || (myLooper != mainLooper)) {

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            runnable.run();
                            lock.notify();
                        }
                    }
                });

                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // Ignore
                }
            } else {
                runnable.run();
            }
        }
    }

    /**
     * TTML is absent because both addTimedTextSource overloads send it to the player before this
     * check.
     */
    private static boolean isTimedTextMimeType(String mimeType) {
        return (mimeType != null) && (mimeType.equals(MEDIA_MIMETYPE_TEXT_SUBRIP) ||
                mimeType.equals(MEDIA_MIMETYPE_TEXT_WEBVTT) ||
                mimeType.equals(MEDIA_MIMETYPE_TEXT_NTTML));
    }

    private void sendEvent(int what, int arg1) {
        sendEventMessage(what, arg1, 0, null);
    }

    /**
     * The message is queued to eventHandler's looper, so senders on the timer or player threads
     * get their listener calls on that looper.
     */
    private void sendEventMessage(int what, int arg1, int arg2, Object obj) {
        Message m = eventHandler.obtainMessage(what, arg1, arg2, obj);
        eventHandler.sendMessage(m);
    }

    /**
     * Unlike the path overload there is no scheme check, so http and https URIs are accepted and
     * downloaded by loadSubtitle. selectedIndex is set to the embedded text track count from the
     * last prepared event, and the task auto-selects the first new track only when that count is
     * 0.
     */
    public void addTimedTextSource(Context context, Uri uri, String mimeType) {
        MediaLog.logEnter(String.format(Locale.US, "context: %s, uri: %s, mimeType: %s",
                context, uri, mimeType));

        ensurePlayer();

        if (MEDIA_MIMETYPE_TEXT_TTML.equals(mimeType)) {
            ibisPlayer.addExternalSource(uri, mimeType, null);
        } else {
            ibisPlayer.checkPlayableState();

            if (!isTimedTextMimeType(mimeType)) {
                throw new IllegalArgumentException(
                        "Illegal mimeType for timed text source: " + mimeType);
            }

            scheduleSubtitleTask();
            subtitleTask.setSelectedIndex(timedTextTrackCount);
            subtitleTask.addSource(uri, mimeType);
            MediaLog.logExit("");
        }
    }

    /**
     * Dispatches player and subtitle events by message code to the outer listeners, always passing
     * the outer instance as the player argument.
     */
    private class EventHandler extends Handler {
        private MediaPlayer owner;

        public EventHandler(MediaPlayer mp, Looper looper) {
            super(looper);
            owner = mp;
        }

        @SuppressWarnings({"deprecation", "unchecked"})
        @Override
        public void handleMessage(Message msg) {

            // Each handled code returns, so only an unmatched code reaches the error log at the
            // end.
            switch (msg.what) {
                case 0: // no operation
                    return;

                // Counts tracks by type from the combined list, external subtitles included. If
                // getTrackInfo throws because the subtitle task is gone, the exception is logged
                // and all three counts become 0 before onPrepared is still delivered.
                case 1: { // prepared
                    MediaLog.d("MediaPlayer", "MEDIA_PREPARED event");

                    int video = 0;
                    int text = 0;
                    int audio = 0;

                    try {
                        for (TrackInfo info : getTrackInfo()) {
                            int type = info.getTrackType();

                            if (type == TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                                ++video;
                            } else if (type == TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                                ++text;
                            } else if (type == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                                ++audio;
                            }
                        }
                    } catch (IllegalStateException e) {
                        MediaLog.w("MediaPlayer", "MediaPlayer already released.", e);
                    }

                    timedTextTrackCount = text;
                    audioTrackCount = audio;
                    videoTrackCount = video;

                    if (preparedListener != null) {
                        MediaLog.logApiCall(String.format(Locale.US,
                                "onPrepared(%s)", owner));

                        preparedListener.onPrepared(owner);
                    }

                    return;
                }

                case 2: { // playback complete
                    MediaLog.d("MediaPlayer", "MEDIA_PLAYBACK_COMPLETE event");

                    if (completionListener != null) {
                        MediaLog.logApiCall(String.format(Locale.US,
                                "onCompletion(%s)", owner));

                        completionListener.onCompletion(owner);
                    }

                    // The playing flag is cleared after the listener runs, so the listener still
                    // sees the wake lock and screen-on active.
                    setPlayingState(false);
                    return;
                }

                case 3: { // buffering update
                    MediaLog.d("MediaPlayer", "MEDIA_BUFFERING_UPDATE event, " + msg.arg1);

                    if (bufferingUpdateListener != null) {
                        MediaLog.logApiCall(String.format(Locale.US,
                                "onBufferingUpdate(%s, %s)", owner, msg.arg1));

                        // arg1 is passed through unchanged as the listener's percent value.
                        bufferingUpdateListener.onBufferingUpdate(owner, msg.arg1);
                    }

                    return;
                }

                case 4: { // seek complete
                    MediaLog.d("MediaPlayer", "MEDIA_SEEK_COMPLETE event");

                    if (seekCompleteListener != null) {
                        MediaLog.logApiCall(String.format(Locale.US,
                                "onSeekComplete(%s)", owner));

                        seekCompleteListener.onSeekComplete(owner);
                    }

                    return;
                }

                case 5: { // video size
                    MediaLog.d("MediaPlayer", "MEDIA_SET_VIDEO_SIZE event, " +
                            msg.arg1 + ", " + msg.arg2);

                    if (videoSizeChangedListener != null) {
                        MediaLog.logApiCall(String.format(Locale.US,
                                "onVideoSizeChanged(%s, %s, %s)", owner, msg.arg1, msg.arg2));

                        // arg1 and arg2 carry width and height.
                        videoSizeChangedListener.onVideoSizeChanged(owner, msg.arg1, msg.arg2);
                    }

                    return;
                }

                case MEDIA_ERROR: {
                    handleError(msg.arg1, msg.arg2, (Throwable) msg.obj);
                    // After an error, subtitle polling stops until setDataSource,
                    // setMediaServerAds or addTimedTextSource schedules a new task.
                    cancelSubtitleTask();
                    return;
                }

                case MEDIA_INFO: {
                    MediaLog.d("MediaPlayer", "Info (" + msg.arg1 + " " +
                            MediaPlayer.messageName(msg.arg1) + "," + msg.arg2 + "," + msg.obj + ")");

                    if (infoListener != null) {
                        MediaLog.logApiCall(String.format(Locale.US,
                                "onInfo(%s, %s, %s, %s)", owner, msg.arg1, msg.arg2, msg.obj));
                        // Returning true from the four-argument onInfo suppresses the deprecated
                        // three-argument call; returning false makes both fire for the same event.
                        boolean notify = infoListener.onInfo(owner, msg.arg1, msg.arg2, msg.obj);

                        if (!notify) {
                            MediaLog.logApiCall(String.format(Locale.US,
                                    "onInfo(%s, %s, %s)", owner, msg.arg1, msg.arg2));

                            infoListener.onInfo(owner, msg.arg1, msg.arg2);
                        }
                    }

                    return;
                }

                case MEDIA_LICENSE_RESPONSE: {
                    MediaLog.d("MediaPlayer", "MEDIA_LICENSE_RESPONSE event");

                    if (licenseAcquiredListener != null) {
                        // A missing or non-KeyResponseInfo license entry, null included, gives the
                        // listener a null response with whatever error was stored.
                        HashMap<?, ?> result = (HashMap<?, ?>) msg.obj;
                        Object licenseInfo = result.get("license-info");
                        Throwable error = (Throwable) result.get("license-error");

                        if (licenseInfo instanceof KeyResponseInfo) {
                            KeyResponseInfo keyResponse = (KeyResponseInfo) licenseInfo;
                            OnLicenseAcquiredListener.HttpResponse response =
                                    new OnLicenseAcquiredListener.HttpResponse(keyResponse.responseCode,
                                            keyResponse.headers, keyResponse.data);

                            MediaLog.logApiCall(String.format(Locale.US,
                                    "onLicenseAcquired(%s, %s, %s)", msg.arg2, response, error));
                            licenseAcquiredListener.onLicenseAcquired(msg.arg2, response, error);
                        } else {
                            licenseAcquiredListener.onLicenseAcquired(msg.arg2, null, error);
                            MediaLog.d("MediaPlayer", "key response is null or not valid");
                        }
                    }

                    return;
                }

                // A String payload goes to the listener, while a QOEMessage is drawn on the alert
                // view instead. Both still require a registered QoE listener, and the view path is
                // skipped if the view was never attached.
                case 300: { // QoE alert
                    MediaLog.d("MediaPlayer", "MEDIA_QOE_ALERT event");

                    if (qoeAlertListener != null) {
                        if (msg.obj instanceof String) {
                            MediaLog.logApiCall(String.format(Locale.US,
                                    "onQoEAlert(%s, %s)", owner, msg.obj));
                            qoeAlertListener.onQoEAlert(owner, (String) msg.obj);
                        } else if (msg.obj instanceof IbisPlayer.QOEMessage) {
                            IbisPlayer.QOEMessage qoeMessage = (IbisPlayer.QOEMessage) msg.obj;
                            MediaLog.i("MediaPlayer", "QoE:AlertInfo: " + qoeMessage.alertInfo);
                            MediaLog.i("MediaPlayer", "QoE:ViewInfo:  " + qoeMessage.viewInfo);

                            synchronized (lock) {
                                if (alertView != null) {
                                    alertView.showQoeAlert(qoeMessage.alertInfo, qoeMessage.viewInfo,
                                            qoeMessage.charset, 10000);
                                }
                            }
                        }
                    }

                    return;
                }

                case 98: { // timed text cues

                    if (timedTextCuesListener == null) {
                        return;
                    }

                    // A null payload means no cues, and the listener gets an empty list.
                    if (msg.obj == null) {
                        timedTextCuesListener.onTimedTextCues(owner, new ArrayList<Cue>());
                        return;
                    }

                    List<com.google.android.exoplayer2.text.Cue> cueGroup = (List<com.google.android.exoplayer2.text.Cue>) msg.obj;

                    List<Cue> cues = new ArrayList<>(cueGroup.size());
                    // Each player cue is converted through CueBuilder into this package's Cue, and
                    // the order of the group is kept.
                    for (com.google.android.exoplayer2.text.Cue cue : cueGroup) {
                        cues.add(Cue.createCue(new CueBuilder(cue)));
                    }

                    MediaLog.logApiCall(String.format(Locale.US,
                            "onTimedTextCues(%s, %s)", owner, cues));
                    timedTextCuesListener.onTimedTextCues(owner, cues);
                    return;
                }

                case 99: { // timed text
                    if (timedTextListener == null) {
                        return;
                    }

                    // A null payload yields an empty TimedText.
                    if (msg.obj == null) {
                        timedTextListener.onTimedText(owner, new TimedText(""));
                        return;
                    }

                    TimedText text ;
                    if (msg.obj instanceof TimedText) {
                        text = (TimedText) msg.obj;
                    } else if (msg.obj instanceof Parcel){
                        // The Parcel is read once and recycled here, so it must not be used after
                        // delivery.
                        text = new TimedText((Parcel) msg.obj);
                        ((Parcel) msg.obj).recycle();

                    } else {
                        MediaLog.w("MediaPlayer", "Illegal object type for the timed text: " +
                                msg.obj.getClass().getSimpleName());
                        return;
                    }

                    MediaLog.d("MediaPlayer", "onTimedText(@" +text.getStartTime() +
                            " [" + text.getText() + "])");

                    MediaLog.logApiCall(String.format(Locale.US,
                            "onTimedText(%s, %s)", owner, text));
                    timedTextListener.onTimedText(owner, text);
                    return;
                }
            }

            MediaLog.e("MediaPlayer", "Unknown message type " + msg.what);
        }

        /**
         * arg1 reaches the listener's second parameter and arg2 its third. When no error listener
         * is set, or it returns false, the completion listener fires as if playback ended; playing
         * state is cleared in every case.
         */
        private void handleError(int actionId, int what, Throwable throwable) {
            MediaLog.e("MediaPlayer", "Error ("
                    + actionId + "," + what + "," + Integer.toHexString(what) + ")");

            boolean errorWasHandled = false;
            if (errorListener != null) {
                MediaLog.logApiCall(String.format(Locale.US,
                        "onError(%s, %s, %s, %s)", owner, actionId, what, throwable));

                errorWasHandled = errorListener.onError(owner, actionId, what, throwable);
            }

            if (completionListener != null && !errorWasHandled) {
                completionListener.onCompletion(owner);
            }

            setPlayingState(false);
        }
    }

    /**
     * Timer task that first loads queued subtitle sources and then, when a timed-text listener
     * exists, checks the current position against selected external tracks. It posts message 99
     * whenever the displayed text changes. Its methods synchronize on the task itself, because the
     * timer thread and caller threads share its source and track lists.
     */
    private class SubtitleTask extends TimerTask {

        /**
         * Only the value 0 makes a run that added tracks auto-select external track 0.
         */
        private int selectedIndex;

        /**
         * Stays 0 until the first selectSubtitleTrack call sets it to 2; cues are emitted only in
         * state 2.
         */
        private int state = 0;

        /**
         * Sources waiting to load; every run drains the list whether loading succeeded or not.
         */
        private List<SubtitleSource> subtitleSources = new ArrayList<>();

        /**
         * Tracks accumulate across sources in load order; a track's position here is its external
         * index for selection.
         */
        private List<SubtitleTrack> subtitleTracks = new ArrayList<>();

        synchronized void setSelectedIndex(int index) {
            selectedIndex = index;
        }

        public synchronized void addSource(Uri uri, String mimeType) {
            subtitleSources.add(new SubtitleSource(uri, mimeType, null));
        }

        @Override
        public void run() {
            boolean subtitleAdded = false;

            // Loading, downloads included, happens while holding the task's monitor, so
            // selectSubtitleTrack and getTrackInfos from other threads wait until it finishes.
            synchronized (this) {
                for (SubtitleSource source : subtitleSources) {

                    try {
                        Subtitle subtitle = loadSubtitle(source.uri, source.mimeType);

                        if (subtitle != null) {
                            addSubtitleTracks(source, subtitle);
                            subtitleAdded = true;
                        } else {
                            // Data that loads but doesn't parse as a valid subtitle is reported as
                            // unsupported rather than as an error.
                            sendEventMessage(MEDIA_INFO, MEDIA_INFO_UNSUPPORTED_SUBTITLE, 0, null);
                        }
                    } catch (Exception e) {
                        MediaLog.w("MediaPlayer", "failed to load timed text: " + e, e);

                        if (e instanceof SocketTimeoutException) {
                            sendEventMessage(MEDIA_INFO, MEDIA_INFO_SUBTITLE_TIMED_OUT,
                                    toErrorCode(e), source.uri.toString());
                        } else {
                            sendEventMessage(MEDIA_INFO, MEDIA_INFO_TIMEDTEXT_ERROR,
                                    toErrorCode(e), source.uri.toString());
                        }
                    }
                }

                // Failed sources are dropped too, so a failed load is never retried.
                subtitleSources.clear();

                if (subtitleAdded) {
                    if (selectedIndex == 0) {
                        List<TrackInfo> list = getTrackInfos();

                        if (list != null && list.size() > 0) {
                            selectSubtitleTrack(0, true);
                        }
                    }

                    // Sent once per run that added any track, after the optional auto-selection.
                    sendEvent(MEDIA_INFO, MEDIA_INFO_TIMEDTEXT_TRACK_CHANGED);
                }
            }

            // Without a timed-text listener nothing is polled, and a listener set later starts
            // receiving text on the next tick.
            if (timedTextListener == null) {
                return;
            }

            try {

                String text;
                // Read outside the monitor; an IllegalStateException raised from the player while
                // reading it is caught below and skips this tick.
                long timeMs = getCurrentPosition();

                synchronized (this) {
                    if ((state == 2) && (subtitleTracks.size() > 0)) {
                        for (int i = 0; i < subtitleTracks.size(); i++) {
                            SubtitleTrack track = subtitleTracks.get(i);

                            if (track.selected) {
                                TimedTextCue cue = track.subtitle.getCue(0, timeMs);
                                String type = track.subtitle.getType();

                                if (cue != null) {
                                    text = cue.getText();

                                    // Text is sent only when it differs from the last text sent
                                    // for this track. If the cue at 1000 ms reads "Hi" and the one
                                    // at 1100 ms is also "Hi", only one message goes out; when no
                                    // cue covers the time, lastText is kept.
                                    if (isTextChanged(text, track.lastText)) {
                                        TimedText timedText = new TimedText(text, cue.getStartTime(), cue.getEndTime(), type);
                                        // 99: timed text
                                        sendEventMessage(99, 0, 0, timedText);
                                        track.lastText = text;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (IllegalStateException e) {
                MediaLog.w("MediaPlayer", "getCurrentPosition throws " + e.toString());
            }
        }

        /**
         * Marks the given index as selected or not and unselects every other track, clearing
         * lastText so reselected tracks resend text. With 3 tracks, (1, true) leaves only track 1
         * selected, and an out-of-range index unselects all. state becomes 2 on every call.
         */
        synchronized void selectSubtitleTrack(int index, boolean select) {
            for (int i = 0; i < subtitleTracks.size(); i++) {
                SubtitleTrack track = subtitleTracks.get(i);

                if (i == index) {
                    track.selected = select;

                    if (select == false) {
                        track.lastText = null;
                    }
                } else {
                    track.lastText = null;
                    track.selected = false;
                }
            }

            state = 2;
        }

        /**
         * Adds one track per language in the parsed subtitle. The label comes from the source
         * label or, when that is empty, from the language, and it fills both the language and name
         * fields. Each track gets one placeholder representation: bitrate 0, width -1, height -1.
         */
        private void addSubtitleTracks(SubtitleSource source, Subtitle result) {
            String[] languages = result.getLanguages();

            for (int i = 0; i < languages.length; i++) {
                String label = source.label;

                if (TextUtils.isEmpty(label)) {
                    label = languages[i];
                }

                SubtitleTrack track = new SubtitleTrack(new TrackInfo(
                        // -1: this track is not backed by a player renderer
                        -1,
                        i,
                        TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT,
                        source.mimeType,
                        label,
                        label,
                        -1,
                        new int[]{ 0 },
                        new int[]{ -1 },
                        new int[]{ -1 }),
                        result,
                        i);

                subtitleTracks.add(track);
            }
        }

        /**
         * Reads file or scheme-less URIs locally and downloads http and https. A status outside
         * 2xx throws: 404/100 is 4, while 204/100 is 2 and passes. Any other scheme leaves data
         * null and throws IOException. A server Content-Type overrides the caller's mime type, and
         * an unrecognised type falls back to auto-detection. A subtitle that fails isValid comes
         * back as null.
         */
        private Subtitle loadSubtitle(Uri uri, String mimeType) throws IOException {
            byte[] data = null;
            String scheme = uri.getScheme();

            if ((scheme == null) || scheme.equals("file")) {
                data = SubtitleLoader.readFile(uri);
            } else if (scheme.equals("http") || scheme.equals("https")) {
                SubtitleLoader.HttpResult result = SubtitleLoader.download(uri);

                if ((result.getStatusCode() / 100) != 2) {
                    throw new IOException("HTTP error " + result.getStatusCode());
                }

                String[] value = result.getHeaders("Content-Type");

                if (value.length > 0) {
                    mimeType = value[0];
                }

                data = result.getBody();
            }

            if (data == null) {
                throw new IOException("path not found" + uri.toString());
            }

            Subtitle.Options builder = new Subtitle.Options();
            if (mimeType != null) {
                Subtitle.Format format = Subtitle.Format.fromMimeType(mimeType);

                if (format == Subtitle.Format.INVALID) format = Subtitle.Format.AUTO_DETECT;
                builder.format = format;
            }
            Subtitle subtitle = new Subtitle(data, builder);

            if (!subtitle.isValid()) {
                subtitle = null;
            }

            return subtitle;
        }

        /**
         * Null-safe inequality: null vs null is unchanged, null vs "a" or "a" vs null is changed,
         * and otherwise equals() decides.
         */
        private boolean isTextChanged(String strNew, String strCur) {
            boolean result = false;

            if (strNew == null && strCur == null) {
            }
            else if (strNew == null && strCur != null ||
                    strNew != null && strCur == null ) {
                result = true;
            }
            else if (!strNew.equals(strCur)) {
                result = true;
            }

            return result;
        }

        /**
         * Returns a new list copied under the monitor, so callers can iterate it while the timer
         * thread adds tracks.
         */
        List<TrackInfo> getTrackInfos() {
            List<TrackInfo> trackInfos = new ArrayList<>();

            if (subtitleTracks != null) {
                synchronized (this) {

                    for (int i = 0; i < subtitleTracks.size(); ++i) {
                        trackInfos.add(subtitleTracks.get(i).info);
                    }
                }
            }

            return trackInfos;
        }

        /**
         * Rethrows the exception to classify it by catch clause. MalformedURLException and
         * UnknownHostException are both IOException subclasses, so their clauses must come before
         * the IOException one. Anything unmatched keeps Integer.MIN_VALUE.
         */
        private int toErrorCode(Exception e) {
            int code = Integer.MIN_VALUE;

            try {
                throw e;
            } catch (MalformedURLException | IllegalArgumentException ignored) {
                code = MEDIA_ERROR_MALFORMED;
            } catch (UnknownHostException ignored) {
                code = -1002;
            } catch (IOException ignored) {
                code = MEDIA_ERROR_IO;
            } catch (Exception ignored) {
                // Ignore
            }

            return code;
        }

        /**
         * Pairs a parsed subtitle with its TrackInfo; selected and lastText change only under the
         * enclosing task's monitor.
         */
        private class SubtitleTrack {

            private final TrackInfo info;
            private final Subtitle subtitle;
            private final int index;
            private boolean selected = false;
            private String lastText = null;

            SubtitleTrack(TrackInfo info, Subtitle subtitle, int index) {
                this.info = info;
                this.subtitle = subtitle;
                this.index = index;
            }
        }

        /**
         * One queued load request; addSource always passes a null label, so tracks are named after
         * their language.
         */
        class SubtitleSource {
            final Uri uri;
            final String mimeType, label;

            public SubtitleSource(Uri uri, String mimeType, String label) {
                this.uri = uri;
                this.mimeType = mimeType;
                this.label = label;
            }
        }
    }


    /**
     * requestId is the arg2 of the MEDIA_LICENSE_RESPONSE message; response is null when no usable
     * key response arrived.
     */
    public interface OnLicenseAcquiredListener {
        void onLicenseAcquired(int requestId, @Nullable HttpResponse responseData,
                               @Nullable Throwable error);

        class HttpResponse {
            public final int statusCode;
            @NonNull public final Map<String, List<String>> headers;
            @NonNull public final byte[] body;

            HttpResponse(int statusCode, Map<String, List<String>> headers,
                         byte[] body) {
                this.statusCode = statusCode;
                this.headers = headers != null
                        ? new HashMap<>(headers) : new HashMap<String, List<String>>();
                this.body = body != null ? body.clone() : new byte[0];
            }
        }
    }

    /**
     * Describes one selectable track. For player tracks the renderer index and group index address
     * the player directly, while external subtitle tracks use renderer index -1 and their language
     * position.
     */
    public static class TrackInfo {

        public static final int MEDIA_TRACK_TYPE_UNKNOWN = 0;
        public static final int MEDIA_TRACK_TYPE_VIDEO = 1;
        public static final int MEDIA_TRACK_TYPE_AUDIO = 2;
        public static final int MEDIA_TRACK_TYPE_TIMEDTEXT = 3;

        /**
         * Private, but the enclosing MediaPlayer reads both indices directly when selecting or
         * clearing player tracks.
         */
        private final int mRendererIndex;
        private final int mTrackIndex;
        final int mTrackType;
        String mMime;
        String mName;
        final String mLanguage;
        final TrackRepresentation[] representations;
        final int channelCount;

        public int getChannelCount() {
            return channelCount;
        }

        public String getLanguage() {
            return mLanguage;
        }

        public String getMimeType() {
            return mMime;
        }

        public String getName() {
            return mName;
        }

        public TrackRepresentation[] getRepresentations() {
            return representations;
        }

        public int getTrackType() {
            return mTrackType;
        }

        @Override
        public String toString() {
            String trackType;

            switch (mTrackType) {

                case MEDIA_TRACK_TYPE_VIDEO:
                    trackType = "video";
                    break;

                case MEDIA_TRACK_TYPE_AUDIO:
                    trackType = "audio";
                    break;

                case MEDIA_TRACK_TYPE_TIMEDTEXT:
                    trackType = "timedtext";
                    break;

                case MEDIA_TRACK_TYPE_UNKNOWN:
                    trackType = "unknown";
                    break;

                default:
                    trackType = "unknown(" + mTrackType + ")";
                    break;
            }

            trackType = "type=" + trackType;

            return "TrackInfo(" + trackType + ",mime=" + mMime + ",lang=" + mLanguage;
        }

        /**
         * width and height must be at least as long as bitrate, since each index builds one
         * representation. A null bitrate array gives no representations, and a null name becomes
         * "unknown"; language is stored as given.
         */
        private TrackInfo(int rendererIndex, int trackIndex, int trackType, String mime,
                          String language, String name, int channelCount, int[] bitrate, int[] width, int[] height) {
            this.mRendererIndex = rendererIndex;
            this.mTrackIndex = trackIndex;
            this.mTrackType = trackType;
            mMime = mime;
            mName = name == null ? "unknown" : name;
            mLanguage = language; // can be null

            if (bitrate != null) {
                this.representations = new TrackRepresentation[bitrate.length];

                for (int i = 0; i < bitrate.length; ++i) {
                    this.representations[i] = new TrackRepresentation(bitrate[i], width[i], height[i]);
                }
            } else {
                this.representations = new TrackRepresentation[0];
            }

            this.channelCount = channelCount;
        }
    }

    /**
     * Immutable per-format values; width and height are -1 (Format.NO_VALUE or the external-track
     * placeholder) when unknown, such as for audio.
     */
    public static class TrackRepresentation {

        private final int bitrate;
        private final int width;
        private final int height;


        public TrackRepresentation(int bitrate, int width, int height) {
            this.bitrate = bitrate;
            this.width = width;
            this.height = height;
        }

        public int getBitrate() {
            return bitrate;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }
    }

    public interface OnQoEAlertListener {
        void onQoEAlert(MediaPlayer mp, String message);
    }

    @SuppressWarnings("unused")
    public interface OnBufferingUpdateListener {
        /**
         * percent is the raw arg1 of the buffering message, passed on without range checks.
         */
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    @SuppressWarnings("unused")
    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    @SuppressWarnings("unused")
    public interface OnErrorListener {
        /**
         * Returning true counts the error as handled and suppresses the onCompletion call that
         * otherwise follows.
         */
        boolean onError(MediaPlayer mp, int what, int extra , Throwable cause);
    }

    @SuppressWarnings("unused")
    public interface OnInfoListener {
        /**
         * Called only after the four-argument overload has returned false for the same event.
         */
        @Deprecated
        boolean onInfo(MediaPlayer mp, int what, int extra);
        boolean onInfo(MediaPlayer mp, int what, int extra, Object object);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayer mp);
    }

    @SuppressWarnings("unused")
    public interface OnTimedTextListener {
        void onTimedText(MediaPlayer mp, TimedText text);
    }

    public interface OnTimedTextCuesListener {
        /**
         * An empty list means no cues are active at the current position.
         */
        void onTimedTextCues(MediaPlayer mp, List<Cue> cues);
    }

    @SuppressWarnings("unused")
    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayer mp, int width, int height);
    }
}
