/*
 * A SurfaceView that owns a media player wrapper, drives it through a PlaybackState2 state
 * machine, and reports each transition to an attached playback view. Creating the surface calls
 * openSource, which replaces the player, applies DRM settings, sets the media URI and headers, and
 * registers this object as every event listener. prepare then configures bandwidth and buffering
 * and starts asynchronous preparation, optionally at a stored start position. onPrepared moves to
 * PREPARED and starts playback if playWhenReady was set. play, pause and seek only act in certain
 * states, and rapid relative seeks are merged on the main looper. Audio focus is requested on play
 * and given up on release.
 */
package com.ixvano.android.danimestb.player;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.R;
import com.ixvano.android.danimestb.fa.FAManager;
import com.ixvano.android.danimestb.ui.fragments.PlaybackOverlayFragment;

import app.player.MediaControlAdapter;
import app.player.VideoQuality;
import app.ui.support.PreferenceReader;
import app.ui.support.UserAgentProvider;
import ini.dcm.mediaplayer.MediaPlayer;
import ini.dcm.mediaplayer.PlayerConfiguration;
import safemode.SafeModeManager;
import app.util.ArrayHelper;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

public class PlayerPresenter extends SurfaceView implements
        PlayerContracts.BufferingListener, PlayerContracts.PluginErrorListener, PlayerContracts.ErrorListener,
        PlayerContracts.InfoListener, PlayerContracts.PluginPrepareListener, PlayerContracts.PreparedListener,
        PlayerContracts.CompletionListener, PlayerContracts.VideoSizeListener, PlayerContracts.SeekCompleteListener,
        SurfaceHolder.Callback {

    /**
     * The 'what' code of the delayed seek message; a seek to 0 removes any queued one.
     */
    private static final int MSG_SEEK = 1;
    private final FAManager analytics = MyApplication.getInstance().getFaManager();
    /**
     * Starts as IDLE from the constructor; every change goes through setState so the view is told.
     */
    private PlaybackState2 state;
    /**
     * Replaced in openSource, after the old instance is reset and released.
     */
    private MediaPlayerWrapper mediaPlayer;
    private Uri mediaUri;
    private MediaSource source;
    private DrmConfig drmConfig;
    private VideoQuality quality;
    /**
     * Nothing clears this, so once it is set every later onPrepared starts playback.
     */
    private boolean playWhenReady;
    private int bufferPercent;
    /**
     * Cached position, returned by getPosition while seeking, idle, preparing or released.
     */
    private long lastPosition;
    private AudioFocusRequest focusRequest;
    AudioManager.OnAudioFocusChangeListener focusListener;
    private SurfaceHolder surfaceHolder;
    /**
     * Both stay 0 until setVideoSize, and onMeasure scales only when both are positive.
     */
    private int videoHeight;
    private int videoWidth;
    private PlaybackView view;
    private int[] speedValues;
    /**
     * Index into speedValues, kept in the "playbackSpeed" preference.
     */
    private int speedIndex;
    /**
     * Target of merged relative seeks; cleared when a seek finishes or on a seek to 0.
     */
    private Long pendingSeek;
    /**
     * Start position for the next prepare, set when seekTo is called before the player can seek;
     * prepare consumes it.
     */
    private Long pendingStartPosition;
    /**
     * Bound to the main looper, so queued seeks run on the UI thread.
     */
    private Handler handler = new SeekHandler(this);
    private long startTime;
    /**
     * While true, each call to play logs the time elapsed since startTime.
     */
    private boolean reportTiming = false;
    private MediaControlAdapter eventBridge;

    /**
     * Registers as surface callback so surfaceCreated opens the source; the player made here is
     * replaced by openSource.
     */
    public PlayerPresenter(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 0);
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        eventBridge = new MediaControlAdapter(this);
        mediaPlayer = new MediaPlayerWrapper(this.getContext());
        speedValues = getContext().getResources().getIntArray(R.array.playback_speed_values);
        // These models always start at the first speed instead of the saved one.
        speedIndex = Build.MODEL.equals("AFTMM") || Build.MODEL.equals("AFTKA") ? 0 : PreferenceReader.getIntPref(getContext(), 0, "playbackSpeed");
        // No view is attached yet, so this only sets the field.
        setState(PlaybackState2.IDLE);
    }

    /**
     * quality must be set before this runs because its bitrate is read unguarded; any failure is
     * reported as error 4/2.
     */
    private void prepare() {
        try {
            PlayerConfiguration cfg = new PlayerConfiguration();
            cfg.setBoolean("ABR_ENABLED", true);
            int bitrate = quality.getBitrate();
            // The quality's bitrate is used as both the startup and the maximum bandwidth.
            cfg.setInt("STARTUP_BANDWIDTH", bitrate);
            cfg.setInt("MAX_BANDWIDTH", bitrate);
            cfg.setBoolean("ENABLE_THREADED_VIDEO_CODEC", false);
            cfg.setInt("PLAYBACK_BUFFER_DURATION", 6000);
            cfg.setInt("MAX_BUFFER_DURATION", 90000);
            cfg.setInt("MIN_BUFFER_DURATION", 90000);
            cfg.setInt("REBUFFER_DURATION", 6000);
            int normalIndex = SafeModeManager.NORMAL_INDEX;
            if (SafeModeManager.SafeModeState.isSafeMode()) {
                cfg.setBoolean("USE_SOFTWARE_PLAYREADY", true);
                // Seconds since the epoch, truncated to int.
                int timestamp = (int)(new Date().getTime() / 1000L);
                cfg.setInt("DRM_OFFLINE_TIME_REFERENCE", timestamp);
            }

            // Example: seekTo(30000) while PREPARING stores 30000; here it seeds lastPosition, so
            // getPosition reports 30000 during preparation, and preparation starts at that offset.
            if (pendingStartPosition != null && pendingStartPosition > 0L) {
                this.lastPosition = pendingStartPosition;
                mediaPlayer.prepareAsyncAt((int)lastPosition, cfg);
            } else {
                this.lastPosition = 0L;
                mediaPlayer.prepareAsync(cfg);
            }
            // Consumed so that a later prepare starts from 0 unless a new position is stored.
            this.pendingStartPosition = null;
            this.setState(PlaybackState2.PREPARING);
        } catch(Exception e) {
            e.toString();
            // Same code pair as openSource failures; onPlayerError hands it to the view as a
            // PlayerException.
            onPlayerError(null, 4, 2, (Throwable)null);
        }
    }

    /**
     * Always abandons the previous focus first, then requests it again only when asked; release
     * passes false.
     */
    private void updateAudioFocus(boolean requestFocus) {
        AudioManager manager = (AudioManager) this.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.focusRequest != null) {
                manager.abandonAudioFocusRequest(focusRequest);
            }
        } else {
            if (this.focusListener != null) {
                manager.abandonAudioFocus(focusListener);
            }
        }
        // Cleared so the pre-O branch never abandons the same listener twice.
        this.focusListener = null;
        if (requestFocus) {
            // The view is notified before the volume changes; the view must be a
            // PlaybackOverlayFragment.
            this.focusListener = focusChange -> {
                ((PlaybackOverlayFragment) view).onAudioFocusChange(focusChange);
                // Focus gain and may-duck loss set the volume; other changes only reach the view.
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        mediaPlayer.setVolume(1.0f, 1.0f);
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        // Lower the volume while another app ducks us.
                        mediaPlayer.setVolume(0.3f, 0.3f);
                        break;
                }

            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build();
                // Because it will pause when ducked, the system does not duck by itself and sends
                // the may-duck loss to the listener, which sets the volume to 0.3.
                focusRequest = (new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)).setAudioAttributes(attrs).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true)
                        .setOnAudioFocusChangeListener(focusListener).build();
                manager.requestAudioFocus(focusRequest);
            } else {
                // Pre-O devices request focus on the music stream with the same listener.
                manager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        }

    }

    /**
     * A null config leaves the player without license settings. Safe mode selects PlayReady keys,
     * otherwise Widevine keys with the WV_ prefix; both get the custom data, the license URL and a
     * User-Agent header built for that URL.
     */
    private void applyDrmConfig(DrmConfig drmConfig) {
        if (drmConfig != null) {
            int normalIndex = SafeModeManager.NORMAL_INDEX;
            if (SafeModeManager.SafeModeState.isSafeMode()) {
                mediaPlayer.setDrmConfig("SUPPORTED_MEDIA_DRM_SCHEME", "playready");
                mediaPlayer.setDrmConfig("LICACQ_CUSTOM_DATA", drmConfig.customData);
                mediaPlayer.setDrmConfig("LICACQ_SERVER_URL", drmConfig.serverUrl);
                mediaPlayer.setDrmConfig("LICACQ_HTTP_HEADER",
                        "User-Agent:" + UserAgentProvider.getUserAgent(this.getContext(), drmConfig.serverUrl));
            } else {
                mediaPlayer.setDrmConfig("SUPPORTED_MEDIA_DRM_SCHEME", "widevine");
                mediaPlayer.setDrmConfig("WV_LICACQ_CUSTOM_DATA", drmConfig.customData);
                mediaPlayer.setDrmConfig("WV_LICACQ_SERVER_URL", drmConfig.serverUrl);
                mediaPlayer.setDrmConfig("WV_LICACQ_HTTP_HEADER",
                        "User-Agent:" + UserAgentProvider.getUserAgent(this.getContext(), drmConfig.serverUrl));
            }
        }
    }

    /**
     * cannotControl is taken from the state before the change, so the view learns whether the
     * player was already released or failed; e.g. release after ERROR sends RELEASE with true.
     */
    private void setState(PlaybackState2 newState) {
        boolean cannotControl = isReleasedOrFailed();
        this.state = newState;
        if (view != null) {
            ((PlaybackOverlayFragment)view).onPlayerStateEvent(newState, cannotControl);
        }
    }

    /**
     * Must be called before the surface opens the source, because openSource reads its headers.
     */
    public final void setSource(String name, String url) {
        source = new MediaSource(name, url);
    }

    public final void setVideoUri(Uri uri) {
        Objects.toString(uri);
        mediaUri = uri;
    }

    public final void setQuality(VideoQuality quality) {
        this.quality = quality;
    }

    public final void setDrmConfig(String customData, String serverUrl) {
        drmConfig = new DrmConfig(customData, serverUrl);
    }

    public final void onPrepareRequested() {
        prepare();
    }

    /**
     * The exception is dropped and preparation is simply tried again.
     */
    public final void onSourceError(Exception e) {
        e.getMessage();
        prepare();
    }

    /**
     * A late callback after release is ignored so it cannot bring the player back to PREPARED.
     */
    public final void onPrepared() {
        Objects.toString(this.state);
        if (this.state == PlaybackState2.RELEASE) {
            return;
        }

        setState(PlaybackState2.PREPARED);
        if (playWhenReady) {
            play();
        }

    }

    public final void setPlayWhenReady() {
        playWhenReady = true;
    }

    public final void setPendingStartPosition(long startPosition) {
        pendingStartPosition = startPosition;
    }

    /**
     * startTime is expected in System.currentTimeMillis units, since play subtracts it from that
     * clock.
     */
    public final void setStartTiming(long startTime, boolean reportTiming) {
        this.startTime = startTime;
        this.reportTiming = reportTiming;
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * SEEKING_PAUSED returns to PAUSED and any other state becomes PLAYING; clearing pendingSeek
     * makes the next relative seek start from the real position.
     */
    public final void onSeekFinished() {
        if (this.state == PlaybackState2.RELEASE) {
            return;
        }

        setState(this.state == PlaybackState2.SEEKING_PAUSED ? PlaybackState2.PAUSED : PlaybackState2.PLAYING);
        pendingSeek = null;
    }

    public final void pause() {
        Objects.toString(state);
        // PREPARED is not accepted, so pausing before the first play does nothing.
        if (state != PlaybackState2.PLAYING && state != PlaybackState2.SEEKING_PLAYING && state != PlaybackState2.PAUSED && state != PlaybackState2.SEEKING_PAUSED && state != PlaybackState2.COMPLETED) {
            return;
        }

        mediaPlayer.pause();
        setState(PlaybackState2.PAUSED);
    }

    public final void play() {
        Objects.toString(this.state);
        if (state != PlaybackState2.PLAYING &&
                state != PlaybackState2.SEEKING_PLAYING && state != PlaybackState2.PREPARED &&
                state != PlaybackState2.PAUSED && state != PlaybackState2.SEEKING_PAUSED && state != PlaybackState2.COMPLETED) {
            return;
        }

        // Focus is requested again and the stored speed reapplied on every start, including resume
        // after pause.
        updateAudioFocus(true);
        mediaPlayer.setSpeed(speedValues[speedIndex]);
        mediaPlayer.start();
        if(reportTiming){
            Bundle bundle = new Bundle();
            long timeTaken = System.currentTimeMillis() - startTime;
            bundle.putString("time", String.valueOf(timeTaken));
            analytics.logEvent("time_taken_to_play", bundle);
        }
        setState(PlaybackState2.PLAYING);
    }

    /**
     * Setting the same layout params again makes the view remeasure with the new video size.
     */
    public final void setVideoSize(int width, int height) {
        ViewGroup.LayoutParams params = this.getLayoutParams();
        this.videoWidth = width;
        this.videoHeight = height;
        this.setLayoutParams(params);
        this.requestLayout();
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Objects.toString(holder);
    }

    public final void openSource() {
        Objects.toString(mediaUri);

        // Needs a URI, a surface, and a player that is not released or failed; after release this
        // does nothing.
        if (this.mediaUri != null && surfaceHolder != null && !this.isReleasedOrFailed()) {
            try {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = new MediaPlayerWrapper(this.getContext());
                // DRM settings go onto the new player before its data source is set.
                applyDrmConfig(drmConfig);
                mediaPlayer.setDataSource(this.getContext(), mediaUri);
                // source must have been set by setSource, or this throws and is reported as error
                // 4/2.
                mediaPlayer.setContentInfo(source.headers);
                setState(PlaybackState2.IDLE);

                mediaPlayer.setOnPluginErrorListener(this);
                // Passes this object as the plugin prepare listener.
                mediaPlayer.preparePlugin(this);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnBufferingUpdateListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnInfoListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnSeekCompleteListener(this);
                mediaPlayer.setOnVideoSizeChangedListener(this);

                // The display is attached last, after every listener is registered.
                mediaPlayer.setDisplay(surfaceHolder);
                Objects.toString(surfaceHolder);
            } catch (Exception exception) {
                exception.toString();
                onPlayerError(null, 4, 2, (Throwable)null);
            }
        }

    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        Objects.toString(holder);
        surfaceHolder = holder;
        // The source opens only once a surface exists; if the URI arrives later, openSource must
        // be called again.
        openSource();
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        Objects.toString(holder);
        // Releasing sets RELEASE, so openSource refuses to open again on a new surface.
        if (mediaPlayer != null) {
            release();
        }

    }

    /**
     * Fits the video inside the space offered while keeping its aspect ratio: with 1920x1080
     * available and a 640x480 video, wRatio is 3.0 and hRatio is 2.25, so the scale is 2.25 and
     * the view measures 1440x1080.
     */
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean hasSize = this.videoWidth > 0 && this.videoHeight > 0;
        if (hasSize) {
            int wLimit = View.MeasureSpec.getSize(widthMeasureSpec);
            int hLimit = View.MeasureSpec.getSize(heightMeasureSpec);
            float wRatio = (float)wLimit / (float)this.videoWidth;
            float hRatio = (float)hLimit / (float)this.videoHeight;
            float scale = wRatio > hRatio ? hRatio : wRatio;
            this.setMeasuredDimension((int)((float)this.videoWidth * scale), (int)((float)this.videoHeight * scale));
        } else {
            this.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * RELEASE is set before the player is released, so late onPrepared or onSeekFinished callbacks
     * are ignored.
     */
    public final void release() {
        updateAudioFocus(false);
        setState(PlaybackState2.RELEASE);
        mediaPlayer.release();
    }

    public final void seekTo(long time) {
        Objects.toString(this.state);

        // Clamps to [0, duration] when the duration is known: with duration 100000, 150000 becomes
        // 100000 and -5 becomes 0; with an unknown duration only negatives are clamped.
        if (getDuration() <= 0L || time <= getDuration()) {
            if (time < 0L) {
                time = 0L;
            }
        } else {
            time = getDuration();
        }

        // Only PREPARED, PLAYING, PAUSED and COMPLETED seek at once; any other state, including
        // mid-seek, keeps the target for the next prepare.
        if (state != PlaybackState2.PREPARED && state != PlaybackState2.PLAYING && state != PlaybackState2.PAUSED && state != PlaybackState2.COMPLETED) {
            pendingStartPosition = time;
        } else {
            // A seek to 0 cancels a queued relative seek so it cannot override this target later.
            if (time == 0L) {
                if (handler != null) {
                    handler.removeMessages(MSG_SEEK);
                }
                pendingSeek = null;
            }

            mediaPlayer.seekTo((int)time);
            lastPosition = time;
            // PAUSED becomes SEEKING_PAUSED; PREPARED, PLAYING and COMPLETED become
            // SEEKING_PLAYING; onSeekFinished resolves either one.
            setState(state == PlaybackState2.PAUSED ? PlaybackState2.SEEKING_PAUSED : PlaybackState2.SEEKING_PLAYING);
        }

    }

    /**
     * Returns -1 unless PAUSED or PLAYING with a known duration. Example: at 60000, two +10000
     * calls within 500 ms give 70000, then 80000 (based on the pending target), and only one seek
     * to 80000 is sent.
     */
    public final long seekRelative(int offset) {
        if (state != PlaybackState2.PAUSED && state != PlaybackState2.PLAYING) {
            return -1L;
        } else {
            long duration = getDuration();
            if (duration < 0L) {
                return -1L;
            }
            Long baseTime;
            if(pendingSeek != null && pendingSeek >= 0L){
                baseTime = pendingSeek;
            } else {
                baseTime = getPosition();
            }

            long target = baseTime + (long)offset;
            if (target < 0L) {
                target = 0L;
            } else if (target > duration) {
                target = duration;
            }
            pendingSeek = target;
            // Repeated relative seeks are collected and applied after a short delay.
            if (this.handler != null) {
                this.handler.removeMessages(MSG_SEEK);
                // The target is boxed as a Long, and SeekHandler casts it back.
                Message msg = this.handler.obtainMessage(MSG_SEEK, target);
                this.handler.sendMessageDelayed(msg, 500L);
            }
            return target;
        }

    }

    public final void setPlaybackView(PlaybackView view) {
        this.view = view;
    }

    /**
     * Wraps from the last index to 0, applies the speed at once and saves the index.
     */
    public final void cycleSpeed() {
        int nextIndex = speedIndex >= speedValues.length - 1 ? 0 : speedIndex + 1;
        this.mediaPlayer.setSpeed(this.speedValues[nextIndex]);
        PreferenceReader.putIntPref(getContext(), nextIndex, "playbackSpeed");
        speedIndex = nextIndex;
    }

    public final int getSpeed() {
        return this.speedValues[speedIndex];
    }

    public final MediaControlAdapter getEventBridge() {
        return this.eventBridge;
    }

    /**
     * -1 means that no relative seek is pending.
     */
    public final long getPendingSeek() {
        return pendingSeek != null ? pendingSeek : -1L;
    }

    public final void setErrorState() {
        setState(PlaybackState2.ERROR);
    }

    /**
     * While seeking it returns the seek target, so the reported position does not jump back before
     * the seek completes.
     */
    public final long getPosition() {
        if (state == PlaybackState2.SEEKING_PAUSED || state == PlaybackState2.SEEKING_PLAYING
                || state == PlaybackState2.IDLE || state == PlaybackState2.PREPARING || state == PlaybackState2.RELEASE) {
            return lastPosition;
        }
        // Any other state reads the player and refreshes the cache.
        this.lastPosition = mediaPlayer.getCurrentPosition();
        return lastPosition;
    }

    public final int getBufferedPercent() {
        return bufferPercent;
    }

    public final int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    /**
     * Example: 40 percent of a 600000 duration gives 240000.
     */
    public final int getBufferedDuration() {
        return (int)((long)bufferPercent * getDuration() / 100L);
    }

    public final VideoQuality getQuality() {
        return this.quality;
    }

    /**
     * -1 while IDLE, ERROR, PREPARING or RELEASE, so callers must treat negatives as unknown.
     */
    public final long getDuration() {
        return state != PlaybackState2.IDLE && state != PlaybackState2.ERROR && state != PlaybackState2.PREPARING &&
                state != PlaybackState2.RELEASE ? mediaPlayer.getDuration() : -1L;
    }

    public final boolean isCompleted() {
        return state == PlaybackState2.COMPLETED;
    }

    public final boolean isReleased() {
        return state == PlaybackState2.RELEASE;
    }

    public final boolean isPreparing() {
        return state == PlaybackState2.PREPARING;
    }

    public final boolean isPrepared() {
        return state == PlaybackState2.PREPARED;
    }

    public final boolean isPaused() {
        return state == PlaybackState2.PAUSED || state == PlaybackState2.SEEKING_PAUSED;
    }

    public final boolean isPlaying() {
        return state == PlaybackState2.PLAYING || state == PlaybackState2.SEEKING_PLAYING;
    }

    public final boolean isInProgress() {
        return state == PlaybackState2.PAUSED || state == PlaybackState2.PLAYING || state == PlaybackState2.SEEKING_PAUSED || state == PlaybackState2.SEEKING_PLAYING;
    }

    public final boolean isReleasedOrFailed() {
        // The null check covers the constructor's first setState, which runs before state is
        // assigned.
        return state != null && (isReleased() || state == PlaybackState2.ERROR);
    }

    public final void setBufferPercent(int bufferingPercent) {
        this.bufferPercent = bufferingPercent;
    }

    public final long getLastPosition() {
        return lastPosition;
    }

    public final int getSpeedIndex() {
        return speedIndex;
    }

    /**
     * After stop the state is IDLE, which play ignores until preparation runs again.
     */
    public final void stop() {
        if (!isReleasedOrFailed()) {
            mediaPlayer.stop();
            setState(PlaybackState2.IDLE);
        }

    }

    /**
     * COMPLETED still accepts play, pause and seekTo.
     */
    public final void onPlaybackCompleted() {
        setState(PlaybackState2.COMPLETED);
    }

    /**
     * Does not change state; the view receives the codes as a PlayerException and decides what to
     * do, and setErrorState is separate.
     */
    public final boolean onPlayerError(MediaPlayer player, int errorCode, int extraCode, Throwable error) {
        Objects.toString(state);
        PlayerException exception = new PlayerException(errorCode, extraCode);
        ((PlaybackOverlayFragment)this.view).onPlayerError(exception, player, error);
        return true;
    }

    public final void onRenderStart() {
        Objects.toString(state);
    }

    /**
     * Buffering start and end are forwarded with the current state; a bandwidth report logs the
     * bitrate in extra together with the user's quality setting.
     */
    public final void onInfo(int infoCode, int extra) {
        Objects.toString(state);
        if (infoCode == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            // buffering started
            ((PlaybackOverlayFragment)view).onPlayerStateChanged(
                    state, true);
        } else if (infoCode == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            // buffering ended
            ((PlaybackOverlayFragment)view).onPlayerStateChanged(
                    state, false);
        }
        else if(infoCode == MediaPlayer.MEDIA_INFO_CURRENT_PLAYING_BANDWIDTH){
            VideoQuality maxQuality = VideoQuality.HIGHEST;
            int selectedQuality;
            // The preference stores a rank: rank 1 maps to the first value, and when the lookup
            // yields null HIGHEST is used instead.
            selectedQuality = PreferenceReader.getIntPref(getContext(), maxQuality.getRank(), "default_quality");
            VideoQuality selectedQ = (VideoQuality) ArrayHelper.getOrNull(VideoQuality.values(), selectedQuality - 1);
            if(selectedQ==null){
                selectedQ = maxQuality;
            }
            Bundle bundle = new Bundle();
            bundle.putString("screen_name","Player");
            bundle.putString("playing_bitrate", String.valueOf(extra));
            bundle.putString("quality_setting", selectedQ.describe());
            analytics.logEvent("bitrate_changed", bundle);
        }
    }

    /**
     * The two SEEKING states record whether to go back to playing or paused when the seek
     * finishes.
     */
    public enum PlaybackState2 {
        IDLE,
        PREPARING,
        PREPARED,
        PLAYING,
        PAUSED,
        SEEKING_PLAYING,
        SEEKING_PAUSED,
        ERROR,
        COMPLETED,
        RELEASE;

        private PlaybackState2() {
        }
    }

    /**
     * Holds the presenter explicitly because the class is static; a delayed message carries the
     * target, which goes through the normal seekTo checks.
     */
    private static final class SeekHandler extends Handler {
        private final PlayerPresenter presenter;

        SeekHandler(@NonNull PlayerPresenter presenter) {
            super(Looper.getMainLooper());
            this.presenter = presenter;
        }

        @Override
        public final void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_SEEK) {
                Long position = (Long)msg.obj;
                if (position != null) {
                    presenter.seekTo(position);
                }
            }

        }
    }

    private final class DrmConfig {
        private final String customData;
        private final String serverUrl;

        DrmConfig(String customData, String serverUrl) {
            this.customData = customData;
            this.serverUrl = serverUrl;
        }
    }

    /**
     * The message reads "error (code,extra)".
     */
    public static class PlayerException extends Exception {
        private final int extraCode;
        private final int errorCode;

        public PlayerException(int errorCode, int extraCode) {
            super("error (" + errorCode + "," + extraCode + ")");
            this.errorCode = errorCode;
            this.extraCode = extraCode;
        }

        public final int getExtraCode() {
            return extraCode;
        }

        public final int getErrorCode() {
            return errorCode;
        }

        /**
         * True only for a fixed set of extra codes; the error code is not consulted.
         */
        public final boolean isRecoverable() {
            switch (extraCode) {
                case -2024:
                case -2023:
                case -2003:
                case -2002:
                case -2001:
                case -2000:
                case -2005:
                case -100874:
                case -100872:
                case -100871:
                case -100870:
                case -100859:
                case -100853:
                    return true;
                default:
                    return false;
            }
        }

        @Override
        @NonNull
        public final String toString() {
            // Joins the absolute values with a dash, e.g. (-1, -2002) gives "1-2002".
            return Math.abs(errorCode) + "-" + Math.abs(extraCode);
        }
    }

    /**
     * Its headers map, built by ItemInfoMap from this source, is passed to the player in
     * openSource.
     */
    final class MediaSource {
        final String sourceName;
        final String sourceUrl;
        private final Map<String, String> headers;

        MediaSource(String name, String url) {
            this.sourceName = name;
            this.sourceUrl = url;
            this.headers = new ItemInfoMap(this);
        }
    }

    /**
     * Every event delivered to the view casts it to PlaybackOverlayFragment, so the object given
     * to setPlaybackView must be one.
     */
    public interface PlaybackView {
    }
}
