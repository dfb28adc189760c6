/*
 * Wraps an ExoPlayer in a media-player style state machine: states 1 (IDLE) to 9 (END), with 10
 * set on error, are checked under lock, which is the instance itself, by the lifecycle calls.
 * prepare() builds the track selector, renderers and player once, opens the QoE and plugin
 * session, creates the DRM session manager and starts a MediaSourceBuilder, whose callback runs
 * buildMediaSource2 on the player's looper to pick a source by MIME type, merge TTML subtitles,
 * wrap ads and prepare. The first READY then sets PREPARED and wakes a blocked prepare();
 * reportError sets 10 and wakes it too. Playback-thread callbacks are relayed as Messages to the
 * callback handler.
 */
package ini.dcm.mediaplayer.ibis;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.DeniedByServerException;
import android.media.MediaDrmException;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.PlayerMessage;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.ResolvingDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.exoplayer2.video.VideoSize;

import britefen.MissingFieldErrorMapper;
import britefen.SsChunkSource;

import ini.dcm.mediaplayer.LoadPerformanceInformation;
import ini.dcm.mediaplayer.MediaLog;
import ini.dcm.mediaplayer.MediaClientAds;
import ini.dcm.mediaplayer.MediaServerAds;
import ini.dcm.mediaplayer.NonSilentResponse;
import ini.dcm.mediaplayer.PlayReadyAgent;
import ini.dcm.mediaplayer.PlayerConfiguration;
import ini.dcm.mediaplayer.AppConfig;
import ini.dcm.mediaplayer.common.AbrConfiguration;
import app.subtitle.nttml.NttmlParser;
import ini.dcm.mediaplayer.common.MediaLogRegistry;
import ini.dcm.mediaplayer.common.TrackController;
import mediaplayer.ibis.drm.DrmEventListener;
import mediaplayer.ibis.drm.DrmProvisioner;
import mediaplayer.ibis.drm.IbisDrmSessionManager2;
import mediaplayer.ibis.drm.IbisHttpDrmCallback;
import mediaplayer.ibis.drm.IbisMediaDrmFactory;
import mediaplayer.ibis.drm.KeyResponseInfo;
import mediaplayer.ibis.drm.MediaDrmCallback;
import ini.dcm.mediaplayer.ibis.js.DocomoServerException;
import ini.dcm.mediaplayer.ibis.plugin.Plugin;
import ini.dcm.mediaplayer.ibis.upstream.IbisDataSourceFactory;
import ini.dcm.mediaplayer.metadata.ParsedMetaData;
import ini.dcm.mediaplayer.metadata.MetaData;
import ini.dcm.mediaplayer.plugin.JavaPlugin;
import ini.dcm.mediaplayer.plugin.JsPlugin;
import ini.dcm.mediaplayer.plugin.NativePlugin;
import ini.dcm.mediaplayer.plugin.PluginAdapter;
import ini.dcm.mediaplayer.plugin.PluginException;
import ini.dcm.mediaplayer.plugin.PluginLoader;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The state field holds 1 IDLE, 2 INITIALIZED, 3 PREPARING, 4 PREPARED, 5 STARTED, 6 PAUSED, 7
 * STOPPED, 8 COMPLETED, 9 END, and 10 after reportError, which getStateName reports as ERROR.
 * Lifecycle methods test it with isInState inside synchronized (lock) and throw
 * IllegalStateException with the state name when the call is not allowed, then do their work
 * outside the lock.
 */
@TargetApi(16)
public class IbisPlayer {
    private static final String TAG = "IbisPlayer";

    /**
     * Static and guarded by the synchronized registerExtensions, so the exception parsers and the
     * subtitle parser factory are registered once per class loader however many players are
     * constructed.
     */
    private static boolean extensionsRegistered;

    // For ads
    private ImaAdsLoader.Builder adsLoaderBuilder;
    /**
     * A new meter is built on every prepare(); its transfer listener is handed to the content data
     * sources so their transfers feed the estimate, and QoEMonitor reads getBitrateEstimate from
     * it every 250 ms.
     */
    private DefaultBandwidthMeter bandwidthMeter;
    /**
     * Recomputed only inside setClientAds, from the ad tag URL, view provider and loader builder
     * set before that call, so those three setters have to run first for ads to be inserted.
     */
    private boolean hasAds;
    private TransferListener transferListener;
    private MediaClientAds.OnAdEventListener adEventListener;
    private DefaultTrackSelector trackSelector;
    private MediaClientAds.OnAdErrorListener adErrorListener;
    /**
     * Spin flag for getAdsLoader: cleared before the loader runnable is posted to the main thread
     * and set at the end of that runnable, which releases the polling loop.
     */
    private boolean adsLoaderCreated;
    /**
     * Handler given to setDataSource(Context, Handler); start() and pause() send it message 1 with
     * arg1 1 or 0, awaitPreparation sends it message 0, and resetListeners drops it.
     */
    private Handler eventHandler;
    /**
     * Multi-valued, unmodifiable copy of the headers passed to setDataSource; buildMediaSource2
     * flattens it back to the first value per name and adds it to every content request.
     */
    private Map<String, List<String>> headers;
    /**
     * Added to the ExoPlayer on every prepare() after the internal listener; its presence is also
     * one of the two conditions under which awaitPreparation does anything.
     */
    private Player.Listener playerListener;
    /**
     * Set by setRequestHeaders; getQoEManager reads its "title" and "id" entries as the QoE
     * content info.
     */
    @Nullable
    private Map<String, String> requestHeaders;
    /**
     * Set if there are any configuration changes issued while the request to SystemService is on flight.
     */
    private boolean prepareDeferred;
    /**
     * PluginAdapter around the NativePlugin from setPlugin; openPluginSession may replace it with
     * an adapter around a JavaPlugin, so later reads must go through the field rather than a kept
     * reference.
     */
    private Plugin plugin;
    /**
     * Looper of the thread that called awaitPreparation; when set before the first prepare(), the
     * ExoPlayer is built on it, which makes it the application looper used by the source-build
     * callback.
     */
    private Looper looper;
    /**
     * Created in each prepare() with the generation current at that moment, and registered on the
     * player, on every media source, with the DRM session manager, the QoE manager and the native
     * plugin.
     */
    private IbisPlayerListener eventListener;
    /**
     * Created lazily by getQoEManager only when the plugin is a PluginAdapter, and stopped,
     * released and cleared by releaseSession; every use checks it for null first.
     */
    private QoEManager qoeManager;
    /**
     * Periodic QoE sampler on the playback thread; built with the QoE manager but started only at
     * the first READY after preparation.
     */
    private QoEMonitor qoeMonitor;
    private DeviceStatusMonitor metricsReporter;
    /**
     * Rebuilt on every prepare() around the current track selector and selection factory; the
     * track query and selection methods use it directly, so they need a completed prepare().
     */
    private TrackController trackController;
    /**
     * Built in prepare() from IbisDataSourceFactory, carrying the URI and the min and max buffer
     * sizes, and the bandwidth meter's transfer listener.
     */
    private DataSource.Factory dataSourceFactory;
    private DrmSessionManager drmSessionManager;
    private IbisMediaDrmFactory drmFactory;
    /**
     * Only used below API 21, where a small static AudioTrack is kept alive to own the generated
     * audio session id; release() frees it.
     */
    @Nullable
    private AudioTrack audioTrack;
    private ExoPlayer exoPlayer;
    private boolean looping;
    /**
     * Created once, on the first prepare(), and handed unchanged to the ExoPlayer; scaling,
     * volume, surface and audio session messages are all addressed to its entries by track type.
     */
    private Renderer[] renderers;
    private IbisComponentListener componentListener;
    /**
     * Last input format reported by the video renderer, cleared when it is disabled;
     * getRendererFormat and getMetaData read it.
     */
    private Format videoFormat;
    private Format audioFormat;
    /**
     * Output requested by the app; it is stored even while there is no player and prepare() hands
     * it to the video renderers.
     */
    private Surface surface;
    /**
     * Cache for getMetaData, cleared on every prepare() so a new session's tracks are read again.
     */
    private ParsedMetaData metaData;
    private TextOutput cueListener;
    private MetadataOutput metadataOutput;
    private boolean hdrContent;
    private VideoListener videoListener;
    private AudioRendererEventListener audioListener;
    private VideoRendererEventListener videoRendererListener;
    /**
     * Decoder counters held from the enabled to the disabled callback of each renderer.
     */
    private DecoderCounters videoCounters;
    private DecoderCounters audioCounters;
    private MediaClientAds clientAds;
    /**
     * Parsed into the MediaItem's ad tag URI when hasAds is true.
     */
    private String adTagUrl;
    private boolean tunnelingEnabled;
    private AdViewProvider adViewProvider;
    private ImaAdsLoader adsLoader;
    /**
     * Recomputed from the manifest type on every timeline change; while true, getDuration returns
     * TIME_UNSET and getCurrentPosition adds windowOffset.
     */
    private boolean live = false;
    /**
     * Set on the first non-empty live timeline so the offsets below are taken only once per
     * session; reset() clears it.
     */
    private boolean timelineInitialized = false;
    /**
     * Added to the content position for live streams; starts as minus the last period's position
     * in the window, e.g. a period starting 5000 ms into the window gives -5000, so a content
     * position of 7000 is reported as 2000.
     */
    private long windowOffset = 0L;
    /**
     * Period position last seen by getCurrentPosition, used to move windowOffset by the same
     * amount when the current period's position changes.
     */
    private long lastPeriodOffset = 0L;
    /**
     * Set when setPlaybackSpeed runs during an ad; the CONTENT_RESUME_REQUESTED ad event clears it
     * and reapplies the stored speed.
     */
    private boolean adResumePending = false;
    /**
     * Both buffer sizes default to 8000 and are read only when prepare() builds
     * IbisDataSourceFactory, so their setters take effect on the next prepare().
     */
    private int minBufferMs = 8000;
    private int maxBufferMs = 8000;
    /**
     * Filled by reportError when a DRM session error of code -2024 carries a redirect URL; release
     * and reset clear it.
     */
    private NonSilentResponse nonSilentResponse = null;
    /**
     * MIME type chosen for the source in buildMediaSource2, "application/common" when none was
     * given; getMetaData falls back to it when no track supplied one.
     */
    private String mimeType = null;
    /**
     * The instance itself; it guards state, prepared and awaitingPrepare, and is the monitor used
     * by the wait in prepare and awaitPreparation and by the notify in the state listener and
     * reportError.
     */
    private final Object lock;
    private int state;
    private final String userAgent;
    private final MediaSourceBuilder.Callback sourceBuilderCallback;
    private Context context;
    /**
     * Side sources added in IDLE or INITIALIZED; buildMediaSource2 turns only the TTML ones into
     * sources merged with the content, and reset() clears the list.
     */
    private final List<ExternalSourceBundle> externalSources;
    /**
     * Target of every postMessage variant; when null, events are dropped and the state listener
     * skips its transitions.
     */
    private final Handler callbackHandler;
    /**
     * Dedicated thread started in the constructor; renderer, media source, DRM, QoE and plugin
     * callbacks run on it, and release() quits it, so an instance cannot be prepared again after
     * release.
     */
    private final HandlerThread playbackThread;
    private final Handler playbackHandler;
    private final boolean codecReuseEnabled;
    /**
     * Runs on the playback thread and posts the buffered percentage every second while its
     * updating flag is set.
     */
    private final BufferingHandler bufferingHandler;
    /**
     * 0 means none yet; prepare() generates one when it is 0 and then sends it to the audio and
     * video renderers.
     */
    private int audioSessionId;
    private AudioAttributes audioAttributes;
    /**
     * Either 1 or 2; setVideoScalingMode maps any argument other than 1 to 2.
     */
    private int videoScalingMode;
    // responding to a prepare() call.
    private volatile int generation;
    private Map<String, String> pendingParams;
    /**
     * Set at the first READY after prepare() and cleared by stop and reset; a synchronous
     * prepare() only waits while it is false.
     */
    private boolean prepared;
    /**
     * True from prepare() until the first READY, so later READY events are treated as rebuffer or
     * seek completions instead of preparation.
     */
    private boolean prepareStarted;
    /**
     * True only while a thread sits in lock.wait() in prepare or awaitPreparation; the completion
     * and error paths call notify only then.
     */
    private boolean awaitingPrepare;
    /**
     * A state of whether the source seek is on-flight or not.
     */
    private boolean seeking;
    /**
     * Marks an internal seek (restart after completion or looping) so that its READY does not post
     * a seek completion.
     */
    private boolean seekAfterAd;
    /**
     * True once the source URI starts with "http"; it enables the 701/702 buffering messages, the
     * QoE buffering notifications and the periodic buffered-percentage updates. It is not set back
     * to false by the setters.
     */
    private boolean networkSource;
    /**
     * Tracks whether plugin.openSession succeeded; releaseSession closes the session only when it
     * is set.
     */
    private boolean pluginSessionOpen;
    private int videoWidth;
    private int videoHeight;
    private String sourceUri;
    private final CopyOnWriteArrayList<VideoListener> videoListeners;
    /**
     * Last player state seen by updatePlaybackState; onPlaybackStateChanged compares against it
     * before updating, and reportBufferingStatus posts only while it is READY or BUFFERING.
     */
    private int lastPlaybackState;
    private boolean playing;
    /**
     * Created by prepare() when null and kept across stop(), which only cancels it; reset() and
     * release() cancel it and drop it.
     */
    private DefaultMediaSourceBuilder mediaSourceBuilder;
    /**
     * Set when the player reaches ENDED without looping; start() then seeks back to 0 before
     * playing.
     */
    private boolean playbackEnded;
    /**
     * Holds the playback speed (percent / 100), which is given to PlaybackParameters. setVolume does
     * not use it.
     */
    private float playbackSpeed;
    /**
     * Last delay from onPresentationHint; seekTo keeps targets at least this far before the
     * player's duration.
     */
    private long presentationDelay;
    @NonNull
    private PlayerConfiguration configuration;
    @NonNull
    private PlayerOptions playerOptions;
    /**
     * Filled by the renderer callbacks with codec name, format and audio flags; the codec-info
     * getters return their maps and release and reset clear them.
     */
    private final CodecInfo audioCodecInfo;
    private final CodecInfo videoCodecInfo;
    /**
     * -1 until a positive video bitrate is seen; prepare() resets it so the first bitrate of each
     * session is posted.
     */
    private int lastVideoBitrate;

    /**
     * Same as the two-argument constructor with codec reuse turned off.
     */
    public IbisPlayer(Handler eventHandler) {
        this(eventHandler, false);
    }

    /**
     * Reads the user agent from AppConfig, defaulting to "NEO Player" when it is empty, registers
     * the shared parsers once, and starts the playback thread right away, so each instance holds a
     * thread until release().
     */
    public IbisPlayer(Handler callbackHandler, boolean enableReusable) {
        String userAgent = AppConfig.getInstance().get("player.userAgent");
        this.lock = this;
        this.state = 1;
        this.userAgent = TextUtils.isEmpty(userAgent) ? "NEO Player" : userAgent;
        this.sourceBuilderCallback = new MediaSourceBuilderListener();
        registerExtensions();
        this.context = null;
        this.externalSources = new ArrayList<>();
        this.callbackHandler = callbackHandler;
        playbackThread = new HandlerThread("NewIbisPlayerHandler");
        playbackThread.start();
        playbackHandler = new Handler(playbackThread.getLooper());
        codecReuseEnabled = enableReusable;
        bufferingHandler = new BufferingHandler(playbackThread.getLooper(), this);
        audioSessionId = 0;
        audioAttributes = AudioAttributes.DEFAULT;
        videoScalingMode = 1;
        generation = 0;
        pendingParams = new HashMap<>();
        prepared = false;
        prepareStarted = false;
        awaitingPrepare = false;
        seeking = false;
        seekAfterAd = false;
        networkSource = false;
        pluginSessionOpen = false;
        videoWidth = 0;
        videoHeight = 0;
        sourceUri = null;
        videoListeners = new CopyOnWriteArrayList<>();
        lastPlaybackState = Player.STATE_IDLE;
        playing = false;
        nonSilentResponse = null;
        mimeType = null;
        mediaSourceBuilder = null;
        playbackEnded = false;
        playbackSpeed = 1.0f;
        presentationDelay = 0L;
        // Assigns configuration and playerOptions from one new PlayerConfiguration, keeping the
        // two in step.
        playerOptions = (configuration = new PlayerConfiguration()).getPlayerOptions();
        audioCodecInfo = new CodecInfo();
        videoCodecInfo = new CodecInfo();
        lastVideoBitrate = -1;
    }

    /**
     * Clears all ad settings on the calling thread, but releases the IMA loader through a post to
     * the main thread, where getAdsLoader created it; the posted code checks adsLoader again
     * because it may already be gone when it runs.
     */
    private void resetAds() {
        if (null != adsLoader) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (null != adsLoader) {
                        adsLoader.setPlayer(null);
                        adsLoader.release();
                        adsLoader = null;
                    }
                }
            });
        }
        clientAds = null;
        adTagUrl = null;
        adViewProvider = null;
        adsLoaderBuilder = null;
        hasAds = false;
        adEventListener = null;
        adErrorListener = null;
    }

    /**
     * discards all the pending callback queue for all threads.
     */
    private void resetListeners() {
        // Clears the event handler and player listener so no further app callbacks are sent
        // through them, and drops the deferred-prepare mark.
        eventHandler = null;
        playerListener = null;
        prepareDeferred = false;
    }

    /**
     * Moves to END once; a second call returns at the state check. Afterwards reset() throws,
     * because it refuses END, and the playback thread is gone.
     */
    public void release() {
        synchronized (lock) {
            if (state == 9) {
                return;
            }
            state = 9;
        }
        // Below API 21 the session id came from the static AudioTrack made by
        // obtainAudioSessionId, which is freed here.
        if (Util.SDK_INT < 21) {
            AudioTrack track = audioTrack;
            if (track != null) {
                track.release();
                audioTrack = null;
            }
        }
        DefaultMediaSourceBuilder builder = mediaSourceBuilder;
        if (builder != null) {
            builder.cancel();
        }
        mediaSourceBuilder = null;
        playing = false;
        lastPlaybackState = Player.STATE_ENDED;
        Player player = exoPlayer;
        if (player != null) {
            player.release();
        }
        if (surface != null) {
            surface = null;
        }
        nonSilentResponse = null;
        mimeType = null;
        playbackEnded = false;
        hdrContent = false;
        // Pending buffering updates and playback-thread work are dropped before releaseSession and
        // before the thread quits, so none of them runs against a released player.
        playbackHandler.removeCallbacksAndMessages(null);
        bufferingHandler.removeCallbacksAndMessages(null);
        releaseSession();
        pendingParams.clear();
        playbackThread.quit();
        videoCodecInfo.clear();
        audioCodecInfo.clear();
        resetListeners();
        resetAds();
    }

    /**
     * Allowed in any state except END and returns to IDLE. The ExoPlayer, renderers and track
     * selector survive and are reused by the next prepare(); configuration, source, headers, ads,
     * listeners, offsets and the QoE session are discarded.
     */
    public void reset() {
        synchronized (lock) {
            if (!isNotInState(9)) {
                throw new IllegalStateException("Player state is invalid : " + getStateName());
            }
            state = 1;
        }
        // Listeners created by earlier prepare() calls hold the old number, so their state-change
        // and error callbacks now return without acting.
        generation++;
        prepareStarted = false;
        DefaultMediaSourceBuilder builder = mediaSourceBuilder;
        if (builder != null) {
            builder.cancel();
        }
        mediaSourceBuilder = null;
        externalSources.clear();
        playerOptions = (configuration = new PlayerConfiguration()).getPlayerOptions();
        drmFactory = null;
        playing = false;
        lastPlaybackState = Player.STATE_ENDED;
        Player player = exoPlayer;
        if (player != null) {
            // Restores normal speed on the player itself; playbackSpeed is reset to 1.0 further
            // down.
            player.setPlaybackParameters(PlaybackParameters.DEFAULT);
            exoPlayer.stop();
        }
        sourceUri = null;
        headers = null;
        requestHeaders = null;
        prepared = false;
        nonSilentResponse = null;
        mimeType = null;
        playbackEnded = false;
        hdrContent = false;
        playbackHandler.removeCallbacksAndMessages(null);
        bufferingHandler.removeCallbacksAndMessages(null);
        releaseSession();
        pendingParams.clear();
        playbackSpeed = 1.0F;
        presentationDelay = 0L;
        live = false;
        timelineInitialized = false;
        windowOffset = 0L;
        videoCodecInfo.clear();
        audioCodecInfo.clear();
        lastVideoBitrate = -1;
        resetListeners();
        resetAds();
    }

    /**
     * Mode 1 maps to DEFAULT, 2 to CLOSEST_SYNC, 3 to PREVIOUS_SYNC, 4 to NEXT_SYNC, and any other
     * value to DEFAULT. While preparation is
     * deferred this returns silently, even without a player.
     */
    public void updateSeekParameters() {
        ExoPlayer player = exoPlayer;
        // Without a player this throws unless preparation is deferred, in which case the whole
        // method is a no-op.
        if (player == null && !prepareDeferred) {
            throw new IllegalStateException("Player is invalid : " + getStateName());
        }
        if (prepareDeferred) {
            return;
        }
        // Read from the options on every call, so a changed configuration takes effect the next
        // time this runs.
        int mode = playerOptions.seekParameters;
        player.setSeekParameters(mode != 1 ? mode != 2 ? mode != 3 ? mode != 4 ? SeekParameters.DEFAULT : SeekParameters.NEXT_SYNC : SeekParameters.PREVIOUS_SYNC : SeekParameters.CLOSEST_SYNC : SeekParameters.DEFAULT);
    }

    public void skipAd() {
        ImaAdsLoader loader = adsLoader;
        if (loader != null) {
            loader.skipAd();
        }
    }

    /**
     * Allowed in PREPARED, STARTED, PAUSED or COMPLETED and returns early when already STARTED. It
     * reports play to QoE, rewinds after a completion, and notifies eventHandler with message 1,
     * arg1 1, except on the first start from PREPARED.
     */
    public void start() {
        int previousState;
        synchronized (lock) {
            if (!isInState(4, 5, 6, 8)) {
                throw new IllegalStateException("Player state is invalid : " + getStateName());
            }
            if (exoPlayer == null) {
                throw new IllegalStateException("Player is invalid : " + getStateName());
            }
            previousState = state;
            if (previousState == 5) {
                return;
            }
            state = 5;
        }
        QoEManager manager = qoeManager;
        if (manager != null) {
            manager.getQoEData().notifyPlay(getCurrentPosition());
        }
        if (playbackEnded) {
            // An internal seek skips the state check and the QoE seek notification and sets
            // seekAfterAd, so its READY is not reported as a seek completion.
            seekTo(0L, true);
            playbackEnded = false;
        }
        setPlayWhenReady(true);
        Handler handler = eventHandler;
        if (handler != null && previousState != 4) {
            handler.obtainMessage(1, 1, 0, null).sendToTarget();
        }
    }

    /**
     * Allowed once prepared, returns early when already STOPPED. Clearing prepared makes a later
     * prepare(), which accepts STOPPED, wait for a fresh READY.
     */
    public void stop() {
        synchronized (lock) {
            if (!isInState(4, 5, 7, 6, 8)) {
                throw new IllegalStateException("Player state is invalid : " + getStateName());
            }
            if (exoPlayer == null) {
                throw new IllegalStateException("Player is invalid : " + getStateName());
            }
            if (state == 7) {
                return;
            }
            state = 7;
        }
        DefaultMediaSourceBuilder builder = mediaSourceBuilder;
        if (builder != null) {
            builder.cancel();
        }
        int playbackState = getPlaybackState();
        prepared = false;
        // The inner player is only stopped when its state is neither idle nor ended.
        if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED) {
            exoPlayer.stop();
        }
        setPlayWhenReady(false);
    }

    /**
     * Tears down the per-session helpers created by getQoEManager: the device monitor, the QoE
     * sampler, the QoE manager and the plugin session. Called from release, reset and reportError;
     * the next getQoEManager builds them again.
     */
    private void releaseSession() {
        DeviceStatusMonitor monitor = metricsReporter;
        if (monitor != null) {
            monitor.stop();
            metricsReporter = null;
        }
        Handler handler = qoeMonitor;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            qoeMonitor = null;
        }
        QoEManager manager = qoeManager;
        if (manager != null) {
            manager.stop();
            manager.release();
        }
        qoeManager = null;
        if (pluginSessionOpen) {
            try {
                // The flag is cleared before closeSession so that a throwing close is not retried
                // and is only logged.
                pluginSessionOpen = false;
                plugin.closeSession();
            } catch (Exception e) {
                MediaLog.d(TAG, "error while closing plugin: " + e);
            }
        }
    }

    /**
     * Opens the plugin session once. If opening fails and the plugin wraps a JsPlugin, the field
     * is swapped for a JavaPlugin adapter, loaded on a best-effort basis, and the session is left
     * closed; any other failure becomes an IllegalStateException thrown to getQoEManager.
     */
    private void openPluginSession() {
        // plugin is optional, thus can be null.
        if (!pluginSessionOpen) {
            Plugin current = plugin;
            if (current != null) {
                boolean plugin2Java = true;
                try {
                    current.openSession();
                    pluginSessionOpen = true;
                } catch (Plugin.Exception e) {
                    Plugin failed = plugin;
                    if (failed instanceof PluginAdapter
                            && ((PluginAdapter) failed).getNativePlugin() instanceof JsPlugin) {
                        // try to instantiate JavaPlugin as an alternative.
                        JavaPlugin javaPlugin = new JavaPlugin(context);
                        plugin = new PluginAdapter(javaPlugin);
                        try {
                            PluginLoader.load(javaPlugin);
                        } catch (PluginException ee) {
                            // do nothing
                        }
                    } else {
                        plugin2Java = false;
                    }
                    if (!plugin2Java) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /**
     * Needs a player. onPlaybackStateChanged compares the incoming state against lastPlaybackState
     * before calling this, because this is where lastPlaybackState is updated.
     */
    private void updatePlaybackState() {
        boolean isPlaying = exoPlayer.isPlaying();
        int newPlaybackState = getPlaybackState();
        if (playing != isPlaying || lastPlaybackState != newPlaybackState) {
            playing = isPlaying;
            lastPlaybackState = newPlaybackState;
        }
    }

    /**
     * Posts the buffered percentage only while the player is buffering or ready.
     */
    private void reportBufferingStatus() {
        // Called every second by BufferingHandler; in IDLE or ENDED it skips the post but the
        // handler keeps rescheduling.
        int playbackState = lastPlaybackState;
        if (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING) {
            postMessage(3, getBufferedPercentage(), 0);
        }
    }

    /**
     * Ends a user seek: clears the flag and posts message 4. For network sources it also posts 200
     * with 702 and closes the QoE buffering and seek intervals opened when the seek started.
     */
    private void onSeekComplete() {
        seeking = false;
        postPlaybackState(4);
        if (networkSource) {
            postMessage(200, 702, 0);
            QoEManager manager = qoeManager;
            if (manager != null) {
                manager.getQoEData().notifyBufferingEnd();
                manager.getQoEData().notifySeekEnd();
            }
        }
    }

    /**
     * Synchronized on the class so concurrent constructors register the two exception parsers and
     * the subtitle parser factory only once.
     */
    private static synchronized void registerExtensions() {
        if (!extensionsRegistered) {
            extensionsRegistered = true;
            ExceptionParser.addParser(CoreExceptionParser.getInstance());
            ExceptionParser.addParser(MissingFieldErrorMapper.getInstance());
            MediaLogRegistry.register(new NttmlParser.ParserFactory());
        }
    }

    /**
     * Requires a player; callers reach it only after checking exoPlayer or after prepare().
     */
    private int getPlaybackState() {
        return exoPlayer.getPlaybackState();
    }

    /**
     * Any value outside 1 to 9, in practice 10 from reportError, is named ERROR.
     */
    private String getStateName() {
        switch (state) {
            case 1:
                return "IDLE";
            case 2:
                return "INITIALIZED";
            case 3:
                return "PREPARING";
            case 4:
                return "PREPARED";
            case 5:
                return "STARTED";
            case 6:
                return "PAUSED";
            case 7:
                return "STOPPED";
            case 8:
                return "COMPLETED";
            case 9:
                return "END";
            default:
                return "ERROR";
        }
    }

    /**
     * Only after preparation; the map comes from the codec name and format recorded by the video
     * decoder callbacks.
     */
    public Map<String, String> getVideoCodecInfo() {
        synchronized (lock) {
            if (!isInState(4, 5, 6, 8)) {
                throw new IllegalStateException("Player state is invalid : " + getStateName());
            }
            if (exoPlayer == null) {
                throw new IllegalStateException("Player is invalid : " + getStateName());
            }
        }
        return videoCodecInfo.getInfo();
    }

    /**
     * Width already multiplied by the pixel aspect ratio in onVideoSizeChanged.
     */
    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    /**
     * Each ad getter answers from the IMA loader and falls back to a fixed default (false, 0, -1,
     * "" or an empty list) when none exists.
     */
    public boolean isAdSkippable() {
        ImaAdsLoader loader = adsLoader;
        return loader != null && loader.isSkippable();
    }

    public boolean isLive() {
        return live;
    }

    /**
     * Throws only in ERROR. Returns true only when the state is STARTED and the player itself
     * reports playing, so a STARTED player that is buffering gives false.
     */
    public boolean isPlaying() {
        synchronized (lock) {
            if (!isNotInState(10)) {
                throw new IllegalStateException("Player state is invalid : " + getStateName());
            }
            if (state == 5) {
                Player player = exoPlayer;
                if (player != null && player.isPlaying()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Reads the player directly, so it needs a completed prepare().
     */
    public boolean isPlayingAd() {
        return exoPlayer.isPlayingAd();
    }

    /**
     * Allowed in STARTED, PAUSED or COMPLETED and returns early when already PAUSED; notifies
     * eventHandler with message 1, arg1 0.
     */
    public void pause() {
        synchronized (lock) {
            if (!isInState(5, 6, 8)) {
                throw new IllegalStateException("Player state is invalid : " + getStateName());
            }
            if (exoPlayer == null) {
                throw new IllegalStateException("Player is invalid : " + getStateName());
            }
            if (state == 6) {
                return;
            }
            state = 6;
        }
        QoEManager manager = qoeManager;
        if (manager != null) {
            manager.getQoEData().notifyPause(getCurrentPosition());
        }
        setPlayWhenReady(false);
        Handler handler = eventHandler;
        if (handler != null) {
            handler.obtainMessage(1, 0, 0, null).sendToTarget();
        }
    }

    /**
     * Allowed in every state except IDLE, END and ERROR.
     */
    public void setVideoScalingMode(int mode) {
        synchronized (lock) {
            if (!isInState(2, 4, 3, 5, 6, 7, 8)) {
                throw new IllegalStateException("Player state is invalid : " + getStateName());
            }
        }
        // Any mode other than 1 is stored as 2.
        if (mode == 1) {
            videoScalingMode = 1;
        } else {
            videoScalingMode = 2;
        }
        // Before the player exists the mode is only stored, and prepare() applies it.
        if (exoPlayer == null) {
            return;
        }
        for (Renderer renderer : renderers) {
            // message 4 to the video renderers
            if (renderer.getTrackType() == C.TRACK_TYPE_VIDEO) {
                exoPlayer.createMessage(renderer).setType(Renderer.MSG_SET_SCALING_MODE).setPayload(Integer.valueOf(videoScalingMode)).send();
            }
        }
    }

    public int getAudioSessionId() {
        return audioSessionId;
    }

    /**
     * These three read the player directly and need a completed prepare().
     */
    public int getBufferedPercentage() {
        return exoPlayer.getBufferedPercentage();
    }

    public long getBufferedPosition() {
        return exoPlayer.getBufferedPosition();
    }

    public Object getManifest() {
        return exoPlayer.getCurrentManifest();
    }

    /**
     * Content position without the live window offset; returns 0 with a warning in END or ERROR.
     */
    public long getRawPosition() {
        synchronized (lock) {
            if (!isInState(1, 2, 4, 3, 5, 6, 7, 8)) {
                MediaLog.w(TAG, "Player state is invalid : " + getStateName());
                return 0L;
            }
        }
        Player player = exoPlayer;
        if (player != null) {
            return player.getContentPosition();
        }
        return 0L;
    }

    /**
     * Returns 0 with a warning in END or ERROR. For non-live content it is the player's position;
     * for live it is the content position plus windowOffset.
     */
    public long getCurrentPosition() {
        synchronized (lock) {
            if (!isInState(1, 2, 4, 3, 5, 6, 7, 8)) {
                MediaLog.w(TAG, "Player state is invalid : " + getStateName());
                return 0L;
            }
        }
        Player player = exoPlayer;
        if (player != null) {
            if (live) {
                // The offset is only updated when the timeline has a period and a valid current
                // period index; otherwise the previous windowOffset is applied unchanged.
                if (!player.getCurrentTimeline().isEmpty() && exoPlayer.getCurrentTimeline().getPeriodCount() > 0
                        && exoPlayer.getCurrentPeriodIndex() >= 0) {
                    Timeline.Period period = exoPlayer.getCurrentTimeline().getPeriod(exoPlayer.getCurrentPeriodIndex(),
                            new Timeline.Period(), true);
                    long previousOffset = lastPeriodOffset;
                    long periodOffset = period.getPositionInWindowMs();
                    // When the current period's offset moves, windowOffset moves by the same
                    // amount. For example, an offset going from 10000 to 12000 lowers windowOffset
                    // by 2000, so the same raw position reports 2000 less.
                    if (previousOffset != periodOffset) {
                        windowOffset -= periodOffset - previousOffset;
                        lastPeriodOffset = periodOffset;
                    }
                }
                return exoPlayer.getContentPosition() + windowOffset;
            }
            return player.getCurrentPosition();
        }
        return 0L;
    }

    /**
     * Live streams report TIME_UNSET; so do IDLE, INITIALIZED, PREPARING, END and ERROR, the last
     * with a warning.
     */
    public long getDuration() {
        synchronized (lock) {
            if (!isInState(4, 5, 6, 7, 8)) {
                MediaLog.w(TAG, "Player state is invalid : " + getStateName());
                return C.TIME_UNSET;
            }
        }
        Player player = exoPlayer;
        if (player != null) {
            if (live) {
                return C.TIME_UNSET;
            }
            return player.getDuration();
        }
        return C.TIME_UNSET;
    }

    public boolean isLooping() {
        return looping;
    }

    /**
     * Built once per prepare() on the first call and cached until the next prepare(). It fills
     * session values, a MIME type from the track containers, per-track PSSH data and metadata
     * frames from the current renderer formats, then stores the PSSH list.
     */
    public MetaData getMetaData() {
        ExoPlayer player = exoPlayer;
        if (player == null) {
            return null;
        }
        if (metaData == null) {
            TrackGroupArray trackGroups = player.getCurrentTrackGroups();
            if (trackGroups != null) {
                metaData = ParsedMetaData.createSessionMetaData(isLive(), getDuration(), trackGroups.length, drmFactory);
                int ridx = 0;
                for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                    TrackGroup group = trackGroups.get(groupIndex);
                    if (group != null) {
                        for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                            Format format = group.getFormat(trackIndex);
                            if (format != null) {
                                // The first container MIME type wins until one starting with
                                // "video/" appears; e.g. "audio/mp4" followed by "video/mp4" ends
                                // as "video/mp4", and a "video/" value is never replaced.
                                if (format.containerMimeType != null) {
                                    if (!metaData.containsKey("mime")) {
                                        metaData.setValue("mime", format.containerMimeType);
                                    } else if (!metaData.getString("mime").toLowerCase().startsWith("video/")) {
                                        metaData.setValue("mime", format.containerMimeType);
                                    }
                                }
                                // ridx becomes 1 as soon as any format has H set and never goes
                                // back to 0.
                                // Stock formats carry no such flag.
                                int flag = 0;
                                if (flag != 0) {
                                    ridx = flag;
                                }
                                metaData.putPssh(format);
                            }
                        }
                    }
                }
                metaData.setValue("ridx", Integer.valueOf(ridx));
            }
            // Adds metadata frames from each renderer's current input format; only video and audio
            // renderers have one.
            for (int i = 0; i < renderers.length; i++) {
                Format format = getRendererFormat(i);
                if (format != null) {
                    metaData.addMetadataFrames(format);
                }
            }
            metaData.storePsshList();
            // Falls back to the MIME type chosen in buildMediaSource2 when no track supplied a
            // container type.
            if (!metaData.containsKey("mime")) {
                String type = mimeType;
                if (type != null) {
                    metaData.setValue("mime", type);
                }
            }
        }
        return metaData;
    }

    public NonSilentResponse getNonSilentResponse() {
        return nonSilentResponse;
    }

    /**
     * Returns the requested speed as a percentage, e.g. 1.5 gives 150, even while an ad has held
     * back applying it.
     */
    public int getPlaybackSpeed() {
        synchronized (lock) {
            if (exoPlayer == null) {
                throw new IllegalStateException("Player is invalid : " + getStateName());
            }
        }
        return toPercent(playbackSpeed);
    }

    public int getTotalAds() {
        ImaAdsLoader loader = adsLoader;
        return loader != null ? loader.getTotalAds() : 0;
    }

    /**
     * One entry per format, except that a video group gives a single entry from its first format.
     * Each entry is adaptive when its group holds more than one format: a four-bitrate video group
     * gives one adaptive entry, and a group with one audio format gives a non-adaptive one.
     */
    public ArrayList<MetaData> getTrackMetaData() {
        TrackGroupArray trackGroups = exoPlayer.getCurrentTrackGroups();
        if (trackGroups == null) {
            return null;
        }
        ArrayList<MetaData> list = new ArrayList<>();
        for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
            TrackGroup group = trackGroups.get(groupIndex);
            if (group != null) {
                long duration = getDuration();
                for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                    Format format = group.getFormat(trackIndex);
                    if (format != null) {
                        boolean video = isVideoFormat(format);
                        boolean adaptive = true;
                        MetaData data;
                        if (video) {
                            // a video group is reported once as a whole.
                            if (trackIndex > 0) {
                                break;
                            }
                            if (group.length <= 1) {
                                adaptive = false;
                            }
                            data = ParsedMetaData.createTrackMetaData(format, duration, adaptive, drmFactory);
                        } else {
                            if (group.length <= 1) {
                                adaptive = false;
                            }
                            data = ParsedMetaData.createTrackMetaData(format, duration, adaptive, drmFactory);
                        }
                        list.add(data);
                    }
                }
            }
        }
        return list;
    }

    public String getTraffickingParameters() {
        ImaAdsLoader loader = adsLoader;
        return loader != null ? loader.getTraffickingParameters() : "";
    }

    public double getAdDuration() {
        ImaAdsLoader loader = adsLoader;
        return loader != null ? loader.getDuration() : -1.0;
    }

    public int getAdPosition() {
        ImaAdsLoader loader = adsLoader;
        return loader != null ? loader.getAdPosition() : -1;
    }

    public double getSkipTimeOffset() {
        ImaAdsLoader loader = adsLoader;
        return loader != null ? loader.getSkipTimeOffset() : -1.0;
    }

    /**
     * Only in IDLE; prepare() then uses this id instead of generating one.
     */
    public void setAudioSessionId(int audioSessionId) {
        synchronized (lock) {
            if (state != 1) {
                throw new IllegalStateException("Player state is invalid : " + getStateName());
            }
        }
        if (this.audioSessionId == audioSessionId) {
            return;
        }
        this.audioSessionId = audioSessionId;
    }

    /**
     * Read only when prepare() builds the data source factory, so set before prepare().
     */
    public void setMinBufferMs(int minBufferMs) {
        this.minBufferMs = minBufferMs;
    }

    public void setMaxBufferMs(int maxBufferMs) {
        this.maxBufferMs = maxBufferMs;
    }

    /**
     * Ignored silently outside PREPARED, STARTED, PAUSED and COMPLETED. The percentage is stored
     * as a factor, e.g. 150 becomes 1.5, applied with pitch 1.0, or postponed while an ad plays.
     */
    public void setPlaybackSpeed(int percent) {
        synchronized (lock) {
            if (!isInState(4, 5, 6, 8)) {
                return;
            }
            if (exoPlayer == null) {
                throw new IllegalStateException("Player is invalid : " + getStateName());
            }
        }
        playbackSpeed = percent / 100f;
        if (isPlayingAd()) {
            // applied when the content resumes after the ad.
            adResumePending = true;
            return;
        }
        exoPlayer.setPlaybackParameters(new PlaybackParameters(playbackSpeed, 1.0F));
    }

    public void focusSkipButton() {
        ImaAdsLoader loader = adsLoader;
        if (loader != null) {
            loader.focusSkipButton();
        }
    }

    public List<Float> getAdCuePoints() {
        List<Float> list = new ArrayList<>();
        ImaAdsLoader loader = adsLoader;
        return loader != null ? loader.getAdCuePoints() : list;
    }

    /**
     * A negative index, as getRendererIndex returns when no renderer of the type exists, yields 0
     * without touching the track controller.
     */
    public int getTrackGroupCount(int rendererIndex) {
        if (rendererIndex >= 0) {
            return trackController.getTrackGroupCount(rendererIndex);
        }
        return 0;
    }

    /**
     * Selects every format of the first text group at once; called when preparation completes, and
     * does nothing without a text renderer or text groups.
     */
    private void selectAllTextTracks() {
        int rendererIndex = getRendererIndex(C.TRACK_TYPE_TEXT);
        if (getTrackGroupCount(rendererIndex) > 0) {
            Format[] formats = getTrackGroup(rendererIndex, 0).formats;
            if (formats.length > 0) {
                int[] tracks = new int[formats.length];
                for (int i = 0; i < formats.length; i++) {
                    tracks[i] = i;
                }
                selectTracks(rendererIndex, 0, tracks, false);
            }
        }
    }

    /**
     * Keeps one static AudioTrack with a 4000-byte mono PCM buffer to hold a session id, replacing
     * it when a different id is asked for. prepare() passes 0, for which the platform allocates a
     * new id.
     */
    private int obtainAudioSessionId(int sessionId) {
        AudioTrack track = audioTrack;
        if (track != null && track.getAudioSessionId() != sessionId) {
            audioTrack.release();
            audioTrack = null;
        }
        if (audioTrack == null) {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 4000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 2, AudioTrack.MODE_STATIC, sessionId);
        }
        return audioTrack.getAudioSessionId();
    }

    /**
     * Starting playback on a network source also starts the periodic buffered-percentage reports
     * if they are not running already.
     */
    private void setPlayWhenReady(boolean playWhenReady) {
        if (networkSource && playWhenReady && !bufferingHandler.bufferingUpdating) {
            bufferingHandler.bufferingUpdateStart();
        }
        exoPlayer.setPlayWhenReady(playWhenReady);
    }

    public void setDisableAdsPlayback(boolean disable) {
        ImaAdsLoader loader = adsLoader;
        if (loader != null) {
            loader.setDisableAdsPlayback(disable);
        }
    }

    /**
     * A user seek (internal false) needs PREPARED, STARTED, PAUSED or COMPLETED and reports the
     * seek to QoE; an internal seek skips both and is dropped while a user seek is in flight.
     */
    public void seekTo(long position, boolean internal) {
        synchronized (lock) {
            if (!internal && !isInState(4, 5, 6, 8)) {
                throw new IllegalStateException("Player state is invalid : " + getStateName());
            }
            if (exoPlayer == null) {
                throw new IllegalStateException("Player is invalid : " + getStateName());
            }
        }
        QoEManager manager = qoeManager;
        if (manager != null && !internal) {
            long current = getCurrentPosition();
            manager.getQoEData().notifySeekStart(current);
            manager.getQoEData().notifySeek(current, position);
        }
        if (seeking && internal) {
            return;
        }
        playbackEnded = false;
        if (internal) {
            seekAfterAd = true;
            seeking = false;
        } else {
            seekAfterAd = false;
            seeking = true;
        }
        long duration = exoPlayer.getDuration();
        if (duration != C.TIME_UNSET) {
            // Clamps to the seekable range; e.g. duration 60000 with presentationDelay 10000 turns
            // 75000 into 50000 and -5 into 0, and a delay larger than the duration pins every seek
            // to 0.
            long seekableEnd = duration - presentationDelay;
            position = Math.min(Math.max(0L, position), Math.max(0L, seekableEnd));
        }
        exoPlayer.seekTo(position);
    }

    /** A playback speed as the percentage the SDK's callers use: 1.5 gives 150. */
    private static int toPercent(float speed) {
        return Math.round(speed * 100f);
    }

    private void postPlaybackState(int playbackState) {
        postMessage(playbackState, 0, 0);
    }

    /**
     * Only in IDLE; prepare() applies it on API 21 and above, enabling tunneling only when an
     * audio session id exists.
     */
    public void setTunnelingEnabled(boolean tunnelingEnabled) {
        if (!isInState(1)) {
            throw new IllegalStateException("Player state is invalid : " + getStateName());
        }
        this.tunnelingEnabled = tunnelingEnabled;
    }

    public Map<String, String> getAudioCodecInfo() {
        synchronized (lock) {
            if (!isInState(4, 5, 6, 8)) {
                throw new IllegalStateException("Player state is invalid : " + getStateName());
            }
            if (exoPlayer == null) {
                throw new IllegalStateException("Player is invalid : " + getStateName());
            }
        }
        return audioCodecInfo.getInfo();
    }

    /**
     * Any state except END and ERROR; without a player the surface is only stored until prepare().
     */
    public void setSurface(Surface surface) {
        synchronized (lock) {
            if (!isNotInState(10, 9)) {
                throw new IllegalStateException("Player state is invalid : " + getStateName());
            }
        }
        setSurfaceInternal(surface);
    }

    /**
     * Outside the lifecycle states it logs and ignores the call; the flag is read when the player
     * reaches ENDED.
     */
    public void setLooping(boolean looping) {
        synchronized (lock) {
            if (!isInState(1, 2, 4, 3, 5, 6, 7, 8)) {
                MediaLog.w(TAG, "Player state is invalid : " + getStateName());
                return;
            }
        }
        this.looping = looping;
    }

    public double getAdCurrentTime() {
        ImaAdsLoader loader = adsLoader;
        return loader != null ? loader.getCurrentTime() : -1.0;
    }

    /**
     * Only in INITIALIZED; the flag is stored only when the device reports the named system
     * feature, otherwise the call has no effect.
     */
    public void setHdrContent(boolean hdrContent) {
        MediaLog.d(TAG, "setHdrContent(" + hdrContent + ")");
        synchronized (lock) {
            if (state != 2) {
                throw new IllegalStateException("Player state is invalid : " + getStateName());
            }
            if (context.getPackageManager().hasSystemFeature("com.samsung.feature.hdr_capable")) {
                this.hdrContent = hdrContent;
            }
        }
    }

    /**
     * A null holder detaches the video output; otherwise the holder's surface is used.
     */
    public void setDisplay(SurfaceHolder holder) {
        synchronized (lock) {
            if (!isNotInState(10, 9)) {
                throw new IllegalStateException("Player state is invalid : " + getStateName());
            }
        }
        if (holder == null) {
            setSurfaceInternal(null);
        } else {
            setSurfaceInternal(holder.getSurface());
        }
    }

    /**
     * Throws in END or ERROR, and only logs a warning when no player exists yet.
     */
    public void setVolume(float leftVolume, float rightVolume) {
        synchronized (lock) {
            if (!isInState(1, 2, 4, 3, 5, 6, 7, 8)) {
                throw new IllegalStateException("Player state is invalid : " + getStateName());
            }
            if (exoPlayer == null) {
                MediaLog.w(TAG, "Player is invalid : " + getStateName());
                return;
            }
        }
        Pair<Float, Float> pair = new Pair<>(leftVolume, rightVolume);
        for (Renderer renderer : renderers) {
            // message 10001 to the audio renderers
            if (renderer.getTrackType() == C.TRACK_TYPE_AUDIO) {
                exoPlayer.createMessage(renderer).setType(10001).setPayload(pair).send();
            }
        }
        // stock renderers ignore 10001 and take one level for both channels: the louder one's
        exoPlayer.setVolume(Math.max(leftVolume, rightVolume));
    }

    /**
     * Without a player only the field is set. Otherwise it sends the new output to every video
     * renderer and blocks until each message is delivered, restoring the interrupt flag if the
     * wait is interrupted.
     */
    private void setSurfaceInternal(Surface surface) {
        if (exoPlayer == null) {
            this.surface = surface;
            return;
        }
        ArrayList<PlayerMessage> messages = new ArrayList<>();
        for (Renderer renderer : renderers) {
            if (renderer.getTrackType() == C.TRACK_TYPE_VIDEO) {
                messages.add(exoPlayer.createMessage(renderer).setType(Renderer.MSG_SET_VIDEO_OUTPUT).setPayload(surface).send());
            }
        }
        try {
            for (PlayerMessage message : messages) {
                message.blockUntilDelivered();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        this.surface = surface;
    }

    public void setVideoListener(VideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public void setVideoRendererListener(VideoRendererEventListener videoRendererListener) {
        this.videoRendererListener = videoRendererListener;
    }

    public void setAudioListener(AudioRendererEventListener audioListener) {
        this.audioListener = audioListener;
    }

    public void setCueListener(TextOutput cueListener) {
        this.cueListener = cueListener;
    }

    public void setMetadataOutput(MetadataOutput metadataOutput) {
        this.metadataOutput = metadataOutput;
    }

    /**
     * Accepts any non-empty URI and clears the deferred-prepare mark. A null or empty URI is
     * reported through reportError, which moves to ERROR and posts code -3001.
     */
    public boolean setSourceUri(String uri) {
        if (uri != null && !uri.isEmpty()) {
            sourceUri = uri;
            prepareDeferred = false;
            String lower = uri.toLowerCase();
            if (lower.startsWith("http") || lower.startsWith("https")) {
                networkSource = true;
            }
            return true;
        }
        reportError(new MediaServerAds.IllegalContentUriException("uri is null."));
        return false;
    }

    /**
     * hasAds needs the ad tag URL, view provider and loader builder to be set before this call;
     * setting any of them afterwards does not change it.
     */
    public void setClientAds(MediaClientAds clientAds) {
        this.clientAds = clientAds;
        hasAds = adTagUrl != null && adViewProvider != null && adsLoaderBuilder != null;
    }

    public void setAdsLoaderBuilder(ImaAdsLoader.Builder builder) {
        adsLoaderBuilder = builder;
    }

    public void setAdTagUrl(String adTagUrl) {
        this.adTagUrl = adTagUrl;
    }

    public void setAdMediaSourceFactory(AdViewProvider adViewProvider) {
        this.adViewProvider = adViewProvider;
    }

    public void setOnAdEventListener(MediaClientAds.OnAdEventListener listener) {
        adEventListener = listener;
    }

    public void setOnAdErrorListener(MediaClientAds.OnAdErrorListener listener) {
        adErrorListener = listener;
    }

    /**
     * Allowed in IDLE or INITIALIZED and moves to INITIALIZED.
     */
    public void setRequestHeaders(Map<String, String> requestHeaders) {
        synchronized (lock) {
            if (!isInState(1, 2)) {
                throw new IllegalStateException("Player state is invalid : " + getStateName());
            }
            state = 2;
        }
        this.requestHeaders = requestHeaders;
    }

    /**
     * NONE maps to true and any other pattern to false. Without a loader nothing happens, but
     * getAdsLoader applies the pattern from clientAds when it creates the loader.
     */
    public void setSnapbackPattern(MediaClientAds.Snapback snapback) {
        if (adsLoader != null) {
            if (snapback.equals(MediaClientAds.Snapback.NONE)) {
                adsLoader.setSnapbackPattern(true);
            } else {
                adsLoader.setSnapbackPattern(false);
            }
        }
    }

    /**
     * Supplies only the context and event handler; the source URI comes later from setSourceUri.
     */
    public void setDataSource(Context context, Handler handler) {
        synchronized (lock) {
            if (state != 1) {
                throw new IllegalStateException("Player state is invalid : " + getStateName());
            }
            state = 2;
        }
        this.context = context;
        eventHandler = handler;
    }

    /**
     * Returns the existing manager. Otherwise it wires the native plugin listeners, opens the
     * plugin session and creates a manager only when the plugin is a PluginAdapter. Without
     * one, null is returned.
     */
    public QoEManager getQoEManager() {
        // Also called at the start of every prepare(), so an existing manager is reused across
        // prepares until releaseSession drops it.
        QoEManager manager = qoeManager;
        if (manager != null) {
            return manager;
        }
        Plugin current = plugin;
        if (current != null && current instanceof PluginAdapter) {
            NativePlugin nativePlugin = ((PluginAdapter) current).getNativePlugin();
            nativePlugin.setEventHandler(playbackHandler);
            nativePlugin.setOnAlertListener(eventListener);
            nativePlugin.setOnPreAlertListener(eventListener);
            nativePlugin.setScriptUpdateRequestListener(eventListener);
            // Renewing authentication and opening the session come before the manager is created.
            nativePlugin.renewAuthentication();
        }
        openPluginSession();
        Plugin opened = plugin;
        if (opened != null && opened instanceof PluginAdapter) {
            qoeManager = new QoEManager(context, opened,
                    QoEManager.BuildInfo.parse("1276e1a17f3a82be15fb2cc76a0a1c435de24a93 Fri, 27 Oct 2023 15:55:09 +0900"),
                    playbackHandler, eventListener, playerOptions);
            Map<String, String> map = requestHeaders;
            if (map != null && (map.containsKey("title") || requestHeaders.containsKey("id"))) {
                qoeManager.setContentInfo(requestHeaders.get("title"), requestHeaders.get("id"));
            }
            QoEData data = qoeManager.getQoEData();
            data.setContentUri(sourceUri);
            ((PluginAdapter) plugin).getNativePlugin().registerQoeManager(qoeManager);
            qoeManager.start();
            data.initialize();
            // Copies each option into the QoE data. A false "ABR_ENABLED" and each "MAX_BANDWIDTH"
            // or "MIN_BANDWIDTH" key report ABR as restricted, so a configuration with both limits
            // and ABR off reports it three times.
            for (String key : configuration.keySet()) {
                data.putOption(key, configuration.getAsString(key));
                if (key.equals("ABR_ENABLED") && !configuration.getBoolean("ABR_ENABLED")) {
                    data.notifyAbrRestricted();
                }
                if (!key.equals("MAX_BANDWIDTH") && !key.equals("MIN_BANDWIDTH")) {
                    continue;
                }
                data.notifyAbrRestricted();
            }
            // Created on the playback thread but started only when preparation completes.
            qoeMonitor = new QoEMonitor(playbackThread.getLooper(), qoeManager, this);
        }
        // Reached with a manager only when one was created just above, so a device monitor is
        // started once per new manager.
        if (qoeManager != null) {
            DeviceStatusMonitor monitor = metricsReporter = new DeviceStatusMonitor(context);
            QoEManager created = qoeManager;
            monitor.setListener(created, playbackHandler);
            metricsReporter.start(null);
        }
        return qoeManager;
    }

    /**
     * Uses the start position from the options when set, converting microseconds to milliseconds,
     * e.g. 5000000 becomes 5000, and then prepares the player.
     */
    public void setMediaSource(MediaSource mediaSource) {
        long startPositionUs = playerOptions.startPositionUs;
        if (startPositionUs != C.TIME_UNSET) {
            exoPlayer.setMediaSource(mediaSource, Util.usToMs(startPositionUs));
        } else {
            exoPlayer.setMediaSource(mediaSource);
        }
        exoPlayer.prepare();
    }

    /**
     * The software DRM store is enabled only on API 18 and above, when the options ask for it and
     * the agent reports itself available; any failure is logged and the plain factory is returned.
     */
    @SuppressLint("NewApi")
    public static IbisMediaDrmFactory createDrmAgent(Context context, PlayerOptions options) {
        IbisMediaDrmFactory factory = new IbisMediaDrmFactory(options);
        if (Util.SDK_INT >= 18 && options.useSoftwarePlayReady
                && PlayReadyAgent.isAvailable()) {
            try {
                PlayReadyAgent.getInstance(context);
                factory.enableDeviceStore(PlayReadyAgent.getDrmStoragePath(context));
            } catch (IllegalStateException | IOException e) {
                MediaLog.w(TAG, "Cannot use software PlayReady: " + e);
            }
        }
        return factory;
    }

    /**
     * Uses "DRM_ORIGIN" from the configuration as the origin, falling back to the package name
     * when it is empty or reading it throws.
     */
    public static void provisionDrm(Context context, PlayerConfiguration configuration) throws DeniedByServerException {
        IbisMediaDrmFactory factory = createDrmAgent(context, configuration.getPlayerOptions());
        String origin;
        try {
            origin = configuration.getString("DRM_ORIGIN");
            if (TextUtils.isEmpty(origin)) {
                origin = context.getPackageName();
            }
        } catch (IllegalStateException e) {
            origin = context.getPackageName();
        }
        DrmProvisioner.provision(context, factory, origin);
    }

    /**
     * Returns null below API 18. Licences go through the plugin's DRM callback when the plugin
     * provides one, else over HTTP with the player's user agent and no transfer listener.
     */
    private DrmSessionManager createDrmSessionManager(IbisMediaDrmFactory factory, String userAgent) {
        if (Util.SDK_INT < 18) {
            return null;
        }
        String origin;
        try {
            origin = configuration.getString("DRM_ORIGIN");
            if (TextUtils.isEmpty(origin)) {
                origin = context.getPackageName();
            }
        } catch (IllegalStateException e) {
            origin = context.getPackageName();
        }
        Plugin current = plugin;
        MediaDrmCallback callback = current != null && current.hasDrmPlugin()
                ? new PluginDrmCallback(plugin, origin)
                : new IbisHttpDrmCallback(buildHttpDataSourceFactory(userAgent, null), origin);
        boolean drmSessionOption = playerOptions.drmSessionOption;
        return new IbisDrmSessionManager2(context, factory, callback, null, playbackHandler, eventListener, drmSessionOption);
    }

    /**
     * Only in IDLE and moves to INITIALIZED; the headers are kept in multi-value form for the
     * source builder and for buildMediaSource2.
     */
    public void setDataSource(Context context, String uri, Map<String, String> headers) {
        synchronized (lock) {
            if (state != 1) {
                throw new IllegalStateException("Player state is invalid : " + getStateName());
            }
            state = 2;
        }
        this.context = context;
        sourceUri = uri;
        this.headers = Collections.unmodifiableMap(toMultiValueHeaders(headers));
        String lower = sourceUri.toLowerCase();
        if (lower.startsWith("http") || lower.startsWith("https")) {
            networkSource = true;
        }
    }

    /**
     * Index of the first renderer of the given type, -1 when none exists or before the renderers
     * are created.
     */
    public int getRendererIndex(int trackType) {
        if (renderers != null) {
            for (int i = 0; i < renderers.length; i++) {
                if (renderers[i].getTrackType() == trackType) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * A negative renderer index yields an empty group flagged adaptive.
     */
    public TrackController.TrackGroupInfo getTrackGroup(int rendererIndex, int groupIndex) {
        if (rendererIndex >= 0) {
            return trackController.getTrackGroup(rendererIndex, groupIndex);
        }
        return new TrackController.TrackGroupInfo(new Format[0], true);
    }

    private boolean isNotInState(int... states) {
        return !isInState(states);
    }

    /**
     * Wraps each value in a one-element list, e.g. {"A":"1"} becomes {"A":["1"]}; null gives an
     * empty map.
     */
    private static Map<String, List<String>> toMultiValueHeaders(Map<String, String> map) {
        HashMap<String, List<String>> result = new HashMap<>();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                result.put(entry.getKey(), Arrays.asList(new String[]{entry.getValue()}));
            }
        }
        return result;
    }

    /**
     * Only in IDLE or INITIALIZED, so the plugin is in place before prepare() opens its session.
     */
    public void setPlugin(NativePlugin plugin) {
        synchronized (lock) {
            if (!isInState(1, 2)) {
                throw new IllegalStateException("Player state is invalid : " + getStateName());
            }
        }
        this.plugin = new PluginAdapter(plugin);
    }

    /**
     * No state check; null is replaced by a default configuration, and playerOptions is taken from
     * whichever configuration is kept.
     */
    public void setConfiguration(PlayerConfiguration configuration) {
        if (configuration == null) {
            configuration = new PlayerConfiguration();
        }
        this.configuration = configuration;
        this.playerOptions = configuration.getPlayerOptions();
    }

    /**
     * Blocks the calling thread until the preparation has finished, unless {@code forAll} is set.
     */
    public void awaitPreparation(boolean forAll) {
        // Acts only when no source URI is set yet and a player listener exists: it sends message 0
        // to eventHandler, marks preparation as deferred, and records the caller's looper for
        // building the player.
        if (TextUtils.isEmpty(sourceUri) && playerListener != null) {
            eventHandler.obtainMessage(0, 0, 0, null).sendToTarget();
            prepareDeferred = true;
            looper = Looper.myLooper();
            synchronized (lock) {
                try {
                    // Blocks until the state listener or reportError calls notify; an interrupt
                    // ends the wait without the interrupt flag being restored.
                    if (!forAll && !prepared) {
                        awaitingPrepare = true;
                        MediaLog.d(TAG, "should wait for the preparation done");
                        lock.wait();
                        awaitingPrepare = false;
                    }
                } catch (InterruptedException e) {
                    // intentionally ignored.
                }
            }
        }
    }

    /**
     * Allowed only in INITIALIZED or STOPPED, and moves to PREPARING. The ExoPlayer, renderers and
     * trackSelector are built on the first call only and reused on later calls. When async is
     * false, the call blocks until the first ready state or an error.
     */
    public void prepare(long position, boolean async) {
        // The state moves to PREPARING under the lock before any setup, so concurrent lifecycle
        // calls see it at once.
        synchronized (lock) {
            if (!isInState(2, 7)) {
                String message = "Player state is invalid : " + getStateName();
                throw new IllegalStateException(message);
            }
            state = 3;
        }
        lastVideoBitrate = -1;
        prepareStarted = true;
        // reset the listener which might be abandoned after release().
        Player player = exoPlayer;
        // The listener of the previous prepare() is removed before a fresh one is made, so the
        // player reports to only one internal listener.
        if (player != null) {
            IbisPlayerListener listener = eventListener;
            if (listener != null) {
                player.removeListener(listener);
            }
        }
        int currentGeneration = generation;
        eventListener = new IbisPlayerListener(currentGeneration);
        if (TextUtils.isEmpty(sourceUri)) {
            throw new IllegalStateException();
        }
        // Runs first because it opens the plugin session and may swap the plugin, and the DRM
        // callback and track selection choices below ask that plugin.
        getQoEManager();
        drmSessionManager = createDrmSessionManager(drmFactory = createDrmAgent(context, playerOptions), userAgent);
        // -1 means no startup bandwidth was configured; 800000 bits per second then seeds the
        // meter's estimate.
        int initialBitrate = playerOptions.startupBandwidth;
        if (initialBitrate == -1) {
            initialBitrate = 800000;
        }
        DefaultBandwidthMeter meter = new DefaultBandwidthMeter.Builder(context).setInitialBitrateEstimate(initialBitrate).build();
        bandwidthMeter = meter;
        transferListener = meter.getTransferListener();
        AdaptiveTrackSelection.Factory adaptiveFactory = new AdaptiveTrackSelection.Factory();
        ExoTrackSelection.Factory trackSelectionFactory = adaptiveFactory;
        Plugin current = plugin;
        // When the plugin provides adaptation, its selection factory is used with the default
        // adaptive factory as fallback.
        if (current != null && current.hasAdaptivePlugin()) {
            PluginTrackSelection.Factory pluginFactory = new PluginTrackSelection.Factory(meter, plugin);
            pluginFactory.setFallbackFactory(adaptiveFactory);
            trackSelectionFactory = pluginFactory;
        }
        // The HDR choice made here only applies to the first prepare(). Later calls keep the first
        // trackSelector.
        if (exoPlayer == null) {
            DefaultTrackSelector.Parameters.Builder builder = new DefaultTrackSelector.Parameters.Builder(context);
            boolean enableHDR = playerOptions.hdrEnabled;
            if (enableHDR) {
                builder.setViewportSizeToPhysicalDisplaySize(context, enableHDR);
            } else {
                builder.clearViewportSizeConstraints();
            }
            trackSelector = new DefaultTrackSelector(context, builder.build(), trackSelectionFactory);
        }
        // Generates a session id only when none was set; -1 is treated as failure and leaves the
        // id at 0.
        if (audioSessionId == 0) {
            int sessionId;
            if (Util.SDK_INT >= 21) {
                sessionId = C.generateAudioSessionIdV21(context);
            } else {
                sessionId = obtainAudioSessionId(0);
            }
            if (sessionId != -1) {
                audioSessionId = sessionId;
            } else {
                MediaLog.w(TAG, "failed to create an audio session id.");
            }
        }
        // Tunneling is requested on the existing selector, and only when an audio session id is
        // available.
        if (Util.SDK_INT >= 21 && tunnelingEnabled) {
            trackSelector.setParameters(trackSelector.buildUponParameters().setTunnelingEnabled(audioSessionId != 0));
        }
        trackController = new TrackController(trackSelector, trackSelectionFactory);
        // The content data source carries the URI, the bandwidth meter's transfer listener and the
        // current buffer sizes.
        IbisDataSourceFactory factory = new IbisDataSourceFactory(userAgent, Uri.parse(sourceUri), transferListener,
                minBufferMs, maxBufferMs);
        dataSourceFactory = new DefaultDataSourceFactory(context, transferListener, factory);
        componentListener = new IbisComponentListener();
        metaData = null;
        // Extension renderers are off and video joining may take up to 3000 ms.
        RenderersFactory renderersFactory = new DefaultRenderersFactory(context)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF).setAllowedVideoJoiningTimeMs(3000L);
        // Renderers are created once, reporting to this player's component listener. On later
        // calls, the options built above do not reach the existing renderers.
        if (exoPlayer == null) {
            IbisComponentListener listener = componentListener;
            renderers = renderersFactory.createRenderers(playbackHandler, listener, listener, listener, listener);
        }
        // Kept across stop(), so a prepare() after stop reuses the builder made for the same URI.
        if (mediaSourceBuilder == null) {
            mediaSourceBuilder = new DefaultMediaSourceBuilder(context, sourceUri, headers, sourceBuilderCallback,
                    playbackHandler, plugin);
        }
        PlayerOptions options = playerOptions;
        int maxVideoBitrate = options.maxBandwidth;
        int minVideoBitrate = options.minBandwidth;
        int maxVideoWidth = options.maxVideoWidth;
        int maxVideoHeight = options.maxVideoHeight;
        // The bitrate range and size limits come from the options; the target buffer is fixed at
        // 25 MiB for the load control.
        AbrConfiguration abrConfig = new AbrConfiguration.Builder()
                .setVideoBitrateRange(minVideoBitrate, maxVideoBitrate)
                .setMaxVideoSize(maxVideoWidth, maxVideoHeight)
                .setTargetBufferBytes(26214400 /* 25 MiB */)
                .build();
        Player currentPlayer = exoPlayer;
        if (currentPlayer == null) {
            // The player takes the renderers built above; the ABR limits go to the track selector
            // and the target buffer to the load control.
            applyAbrConfiguration(abrConfig);
            final Renderer[] built = renderers;
            // The factory passed to the builder ignores its arguments and returns the renderers
            // created above, so the player drives exactly those instances.
            ExoPlayer.Builder exoPlayerBuilder = new ExoPlayer.Builder(context,
                    (handler, video, audio, text, metadata) -> built)
                    .setUseLazyPreparation(false)
                    .setTrackSelector(trackSelector)
                    .setBandwidthMeter(meter)
                    .setLoadControl(new DefaultLoadControl.Builder().setTargetBufferBytes(abrConfig.targetBufferBytes).build());
            // The player is built on the looper saved by awaitPreparation when there is one,
            // otherwise on the builder's default looper.
            Looper playerLooper = looper;
            if (playerLooper != null) {
                exoPlayerBuilder.setLooper(playerLooper);
            }
            exoPlayer = exoPlayerBuilder.build();
            allowAccessFromAnyThread(exoPlayer);
        } else {
            // An existing player is stopped and reused with its renderers and track selector; the
            // new ABR limits go to the track selector.
            currentPlayer.stop();
            applyAbrConfiguration(abrConfig);
        }
        int sessionId = audioSessionId;
        if (sessionId != 0) {
            // message 10 carries the audio session id to the audio and video renderers.
            sendRendererMessage(C.TRACK_TYPE_AUDIO, Renderer.MSG_SET_AUDIO_SESSION_ID, Integer.valueOf(sessionId));
            sendRendererMessage(C.TRACK_TYPE_VIDEO, Renderer.MSG_SET_AUDIO_SESSION_ID, Integer.valueOf(audioSessionId));
        }
        // Scaling mode and surface are resent on every prepare(), since both may have been set
        // while no player existed.
        sendRendererMessage(C.TRACK_TYPE_VIDEO, Renderer.MSG_SET_SCALING_MODE, Integer.valueOf(videoScalingMode));
        exoPlayer.addListener(eventListener);
        Player.Listener listener = playerListener;
        if (listener != null) {
            exoPlayer.addListener(listener);
        }
        // Any build still running from an earlier prepare() is cancelled before a new one starts.
        mediaSourceBuilder.cancel();
        videoFormat = null;
        setSurfaceInternal(surface);
        updatePlaybackState();
        // A non-negative position in milliseconds replaces the configured start, e.g. 5000 becomes
        // 5000000 microseconds; a negative one keeps the configured value.
        if (position >= 0L) {
            playerOptions.startPositionUs = Util.msToUs(position);
        }
        // Building is asynchronous; the builder's callback later runs buildMediaSource2, which
        // prepares the player.
        mediaSourceBuilder.buildMediaSource(this, dataSourceFactory);
        synchronized (lock) {
            try {
                // A synchronous prepare() waits here until the first READY or an error wakes it;
                // an interrupt ends the wait early.
                if (!async && !prepared) {
                    awaitingPrepare = true;
                    MediaLog.d(TAG, "should wait for the preparation done");
                    lock.wait();
                    awaitingPrepare = false;
                }
            } catch (InterruptedException e) {
                // intentionally ignored.
            }
        }
    }

    /**
     * The player is driven from the caller's, the playback and the source builder's threads, as
     * the fork allowed; stock 2.19.1 keeps the switch for that package-private.
     */
    private static void allowAccessFromAnyThread(ExoPlayer player) {
        // Calls the player's private setThrowsWhenUsingWrongThread(false) by reflection; if the
        // method is missing or blocked, a warning is logged and the player keeps its thread
        // checks.
        try {
            java.lang.reflect.Method method = player.getClass().getDeclaredMethod("setThrowsWhenUsingWrongThread", boolean.class);
            method.setAccessible(true);
            method.invoke(player, false);
        } catch (ReflectiveOperationException e) {
            MediaLog.w(TAG, "player stays bound to its thread: " + e);
        }
    }

    /** The ABR limits that are set (positive) go to the track selector's video constraints. */
    private void applyAbrConfiguration(AbrConfiguration abrConfig) {
        // Bitrate limits of 0 or less are skipped, while the maximum video size is always applied
        // as given.
        DefaultTrackSelector.Parameters.Builder parameters = trackSelector.buildUponParameters();
        if (abrConfig.minVideoBitrate > 0) {
            parameters.setMinVideoBitrate(abrConfig.minVideoBitrate);
        }
        if (abrConfig.maxVideoBitrate > 0) {
            parameters.setMaxVideoBitrate(abrConfig.maxVideoBitrate);
        }
        parameters.setMaxVideoSize(abrConfig.maxVideoWidth, abrConfig.maxVideoHeight);
        trackSelector.setParameters(parameters);
    }

    public void setPlayerListener(Player.Listener playerListener) {
        this.playerListener = playerListener;
    }

    /**
     * Creates the ads loader on the main thread and waits until it is available.
     */
    private ImaAdsLoader getAdsLoader(MediaItem.AdsConfiguration adsConfiguration) {
        // This is called while the media source is built. On the main thread the runnable runs at
        // once; from another thread it is posted there while this loop sleeps in 100 ms steps. The
        // loader is built once and then reused.
        adsLoaderCreated = false;
        // Built once on the main thread: the IMA error and event listeners forward to the app
        // listeners and to QoE, and CONTENT_RESUME_REQUESTED reapplies a speed change held back
        // during the ad. Client ad settings and the QoE manager are attached when available.
        Runnable createLoader = new Runnable() {
            @Override
            public void run() {
                if (adsLoader == null) {
                    adsLoader = adsLoaderBuilder.setAdErrorListener(new AdErrorEvent.AdErrorListener() {
                        public void onAdError(AdErrorEvent event) {
                            if (adErrorListener != null) {
                                adErrorListener.onAdError(event.getError().getErrorCodeNumber(),
                                        event.getError().getMessage());
                            }
                            if (qoeManager != null) {
                                qoeManager.getQoEData().notifyAdError(event.getError().getErrorCodeNumber());
                            }
                        }
                    }).setAdEventListener(new AdEvent.AdEventListener() {
                        public void onAdEvent(AdEvent event) {
                            if (adEventListener != null) {
                                adEventListener.onAdEvent(MediaClientAds.Event.valueOf(event.getType().toString()));
                            }
                            switch (event.getType()) {
                                case STARTED:
                                    if (qoeManager != null) {
                                        // The ad duration is truncated to a whole number by the
                                        // int cast.
                                        qoeManager.getQoEData().notifyAdStarted(event.getAd().getAdId(), (int) getAdDuration());
                                    }
                                    break;
                                case COMPLETED:
                                    if (qoeManager != null) {
                                        qoeManager.getQoEData().notifyAdCompleted(event.getAd().getAdId(), (int) getAdDuration());
                                    }
                                    break;
                                case SKIPPED:
                                    if (qoeManager != null) {
                                        qoeManager.getQoEData().notifyAdSkipped(event.getAd().getAdId(), (int) getAdDuration());
                                    }
                                    break;
                                case CLICKED:
                                    if (qoeManager != null) {
                                        qoeManager.getQoEData().notifyAdClicked(event.getAd().getAdId(), (int) getAdDuration());
                                    }
                                    break;
                                case CONTENT_RESUME_REQUESTED:
                                    if (adResumePending) {
                                        adResumePending = false;
                                        setPlaybackSpeed(toPercent(playbackSpeed));
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }).build();
                    // The loader follows the current ExoPlayer, which exists because prepare()
                    // builds it before starting the source build.
                    adsLoader.setPlayer(exoPlayer);
                    if (clientAds != null) {
                        setDisableAdsPlayback(clientAds.getDisableAdsPlayback());
                        setSnapbackPattern(clientAds.getSnapbackPattern());
                    }
                    if (qoeManager != null) {
                        adsLoader.setQoEManager(qoeManager);
                    }
                }
                adsLoaderCreated = true;
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            createLoader.run();
        } else {
            new Handler(Looper.getMainLooper()).post(createLoader);
        }
        // Polls every 100 ms until the runnable has run; exceptions from sleep are only logged.
        while (!adsLoaderCreated) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
                MediaLog.w(TAG, "error while waiting for the ClientSideAdsLoader to be created: " + e);
            }
        }
        return adsLoader;
    }

    /**
     * Sends to every renderer of the type, without waiting for delivery.
     */
    private void sendRendererMessage(int targetTrackType, int eventType, @Nullable Object payload) {
        for (Renderer renderer : renderers) {
            if (renderer.getTrackType() == targetTrackType) {
                exoPlayer.createMessage(renderer).setType(eventType).setPayload(payload).send();
            }
        }
    }

    /**
     * SmoothStreaming and DASH use this for their manifest loads with useTransferListener false,
     * so manifest traffic does not feed the bandwidth meter.
     */
    private DataSource.Factory buildDataSourceFactory(String userAgent, boolean useTransferListener) {
        TransferListener listener;
        if (useTransferListener) {
            listener = transferListener;
        } else {
            listener = null;
        }
        return new DefaultDataSourceFactory(context, listener,
                buildHttpDataSourceFactory(userAgent, listener));
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory(String userAgent, TransferListener listener) {
        return new DefaultHttpDataSource.Factory().setUserAgent(userAgent).setTransferListener(listener);
    }

    /**
     * Parses the string and passes no headers.
     */
    public void addExternalSource(String uri, String mimeType) {
        addExternalSource(Uri.parse(uri), mimeType, null);
    }

    /**
     * Only in IDLE or INITIALIZED; a warning is logged before the exception.
     */
    public void addExternalSource(Uri uri, String mimeType, Map<String, List<String>> headers) {
        if (!isInState(1, 2)) {
            MediaLog.w(TAG, "Player state is invalid : " + getStateName());
            throw new IllegalStateException("Player state is invalid : " + getStateName());
        }
        externalSources.add(new ExternalSourceBundle(uri, mimeType, headers));
    }

    /**
     * Throws unless the player is prepared, started, paused, stopped or completed.
     */
    public void checkPlayableState() {
        synchronized (lock) {
            if (!isInState(4, 5, 7, 6, 8)) {
                throw new IllegalStateException("Player state is invalid : " + getStateName());
            }
        }
    }

    /** The input format of the renderer, as its decoder last reported it. */
    public Format getRendererFormat(int rendererIndex) {
        // The index is not range-checked; video and audio renderers return the last input format,
        // other types and a missing renderer array return null.
        Renderer[] current = renderers;
        if (current != null) {
            int trackType = current[rendererIndex].getTrackType();
            return trackType == C.TRACK_TYPE_VIDEO ? videoFormat : trackType == C.TRACK_TYPE_AUDIO ? audioFormat : null;
        }
        return null;
    }

    /**
     * QoE records a track change only when tracks are given, but reports ABR as restricted on
     * every call.
     */
    public void selectTracks(int rendererIndex, int groupIndex, int[] tracks, boolean adaptive) {
        trackController.applySelection(false, rendererIndex, groupIndex, tracks, adaptive);
        QoEManager manager = qoeManager;
        if (manager != null) {
            if (tracks != null) {
                manager.getQoEData().notifyTrackChange(getCurrentPosition());
            }
            manager.getQoEData().notifyAbrRestricted();
        }
    }

    /**
     * Passes the clear flag with no tracks.
     */
    public void clearTrackSelection(int rendererIndex, int groupIndex) {
        trackController.applySelection(true, rendererIndex, groupIndex, null, false);
    }

    private boolean isVideoFormat(Format format) {
        String sampleMimeType = format.sampleMimeType;
        // Case-insensitive, so "VIDEO/AVC" also counts as video.
        return sampleMimeType != null && sampleMimeType.toLowerCase().startsWith("video/");
    }

    private boolean isInState(int... states) {
        for (int target : states) {
            if (target == state) {
                return true;
            }
        }
        return false;
    }

    /**
     * These helpers drop the message when no callback handler exists.
     */
    private void postMessage(int what, int arg1, int arg2) {
        Handler handler = callbackHandler;
        if (handler != null) {
            Message message = handler.obtainMessage(what, arg1, arg2);
            callbackHandler.sendMessage(message);
        }
    }

    private void postMessageObject(int what, Object obj) {
        Handler handler = callbackHandler;
        if (handler != null) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    private void postMessage(int what, int arg1, int arg2, Object obj) {
        Handler handler = callbackHandler;
        if (handler != null) {
            handler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
        }
    }

    /**
     * Runs on the player's application looper via the builder callback. descriptorData, when
     * given, replaces the source URI; the source factory is chosen by MIME type, every content
     * request carries the flattened headers, and the resulting source is wrapped for subtitles and
     * ads before setMediaSource.
     */
    public void buildMediaSource2(String mimeType, Uri descriptorData,
            Plugin.MediaSourceInfo sourceInfo) {
        this.mimeType = mimeType;
        Uri uri = descriptorData != null ? descriptorData : Uri.parse(sourceUri);
        MediaItem.Builder itemBuilder = new MediaItem.Builder().setUri(uri);
        if (hasAds) {
            Uri adTagUri = Uri.parse(adTagUrl);
            itemBuilder.setAdsConfiguration(new MediaItem.AdsConfiguration.Builder(adTagUri).build());
        }
        // The source's request headers go on every request of the content.
        DataSource.Factory dataSourceFactory = new ResolvingDataSource.Factory(this.dataSourceFactory,
                dataSpec -> dataSpec.withAdditionalHeaders(toSingleValueHeaders(headers)));
        MediaItem mediaItem;
        MediaSource mediaSource;
        // An empty MIME type gives a progressive source and records "application/common", while
        // QoE below still reports an unknown container because it checks the argument.
        if (TextUtils.isEmpty(mimeType)) {
            mediaItem = itemBuilder.build();
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory())
                    .setDrmSessionManagerProvider(item -> drmSessionManager).createMediaSource(mediaItem);
            this.mimeType = "application/common";
        } else {
            switch (mimeType) {
                case "application/vnd.apple.mpegurl": {
                    mediaItem = itemBuilder.setMimeType("application/x-mpegURL").build();
                    PlayerOptions options = playerOptions;
                    int retryCount = options.networkRetryCount;
                    long retryDelay = options.networkRetryDuration;
                    // A retry count of -1 becomes 3, and a retry delay of -1 becomes TIME_UNSET,
                    // which keeps the library's own delay; the same defaults apply to
                    // SmoothStreaming and DASH.
                    mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                            .setExtractorFactory(new DefaultHlsExtractorFactory())
                            .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy(
                                    retryCount != -1 ? retryCount : 3,
                                    retryDelay == -1L ? C.TIME_UNSET : retryDelay))
                            .setDrmSessionManagerProvider(item -> drmSessionManager)
                            .createMediaSource(mediaItem);
                    break;
                }
                case "application/vnd.ms-sstr+xml": {
                    mediaItem = itemBuilder.build();
                    long delay = playerOptions.livePresentationDelay;
                    // A live presentation delay of -1 becomes 10000 ms.
                    long livePresentationDelay = delay == -1L ? 10000L : delay;
                    SsMediaSource.Factory factory = new SsMediaSource.Factory(new SsChunkSource.SsChunkSourceFactory(dataSourceFactory, plugin),
                            buildDataSourceFactory(userAgent, false));
                    PlayerOptions options = playerOptions;
                    int retryCount = options.networkRetryCount;
                    long retryDelay = options.networkRetryDuration;
                    factory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy(retryCount == -1 ? 3 : retryCount,
                            retryDelay == -1L ? C.TIME_UNSET : retryDelay));
                    factory.setLivePresentationDelayMs(livePresentationDelay);
                    factory.setDrmSessionManagerProvider(item -> drmSessionManager);
                    mediaSource = factory.createMediaSource(mediaItem);
                    break;
                }
                case "application/dash+xml": {
                    mediaItem = itemBuilder.setMimeType("application/dash+xml").build();
                    PlayerOptions options = playerOptions;
                    long livePresentationDelay = options.livePresentationDelay;
                    int retryCount = playerOptions.networkRetryCount;
                    long retryDelay = playerOptions.networkRetryDuration;
                    mediaSource = new DashMediaSource.Factory(
                            new DefaultDashChunkSource.Factory(dataSourceFactory),
                            buildDataSourceFactory(userAgent, false))
                            .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy(
                                    retryCount != -1 ? retryCount : 3,
                                    retryDelay == -1L ? C.TIME_UNSET : retryDelay))
                            .setDrmSessionManagerProvider(item -> drmSessionManager)
                            .createMediaSource(mediaItem);
                    break;
                }
                default:
                    mediaItem = itemBuilder.build();
                    mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory())
                            .setDrmSessionManagerProvider(item -> drmSessionManager)
                            .createMediaSource(mediaItem);
                    break;
            }
        }
        // The event listener is attached to the content source before it is merged or wrapped;
        // TTML sources get it separately below.
        mediaSource.addEventListener(playbackHandler, eventListener);
        if (!externalSources.isEmpty()) {
            ArrayList<MediaSource> sources = new ArrayList<>(externalSources.size());
            sources.add(mediaSource);
            for (ExternalSourceBundle bundle : externalSources) {
                // Only TTML side sources become sources; other MIME types are skipped. Load errors
                // on them are treated as end of stream, so a missing subtitle file does not stop
                // playback.
                boolean ttml = "application/ttml+xml".equals(bundle.mimeType);
                MediaSource subtitleSource = null;
                if (ttml) {
                    subtitleSource = new SingleSampleMediaSource.Factory(dataSourceFactory).setTreatLoadErrorsAsEndOfStream(true)
                            .setTrackId("ttml")
                            .createMediaSource(new MediaItem.SubtitleConfiguration.Builder(bundle.uri)
                                    .setMimeType(bundle.mimeType).build(), C.TIME_UNSET);
                }
                if (subtitleSource != null) {
                    subtitleSource.addEventListener(playbackHandler, eventListener);
                    sources.add(subtitleSource);
                }
            }
            // More than one source means at least one TTML source was added, and only then is a
            // merging source built.
            if (sources.size() > 1) {
                mediaSource = new MergingMediaSource(sources.toArray(new MediaSource[sources.size()]));
            }
        }
        if (hasAds) {
            // The ads source wraps the content, merged sources included, and is built with the
            // loader obtained from getAdsLoader, which may block until the main thread has created
            // it.
            MediaItem.AdsConfiguration adsConfiguration = mediaItem.localConfiguration.adsConfiguration;
            mediaSource = new AdsMediaSource(mediaSource, new DataSpec(adsConfiguration.adTagUri), mediaItem.mediaId,
                    new DefaultMediaSourceFactory(dataSourceFactory), getAdsLoader(adsConfiguration), adViewProvider);
        }
        QoEManager manager = qoeManager;
        if (manager != null) {
            // sourceInfo is dereferenced whenever a QoE manager exists.
            manager.getQoEData().setStreamInfo(sourceInfo.info);
            QoEData.ContainerType containerType;
            if (TextUtils.isEmpty(mimeType)) {
                containerType = QoEData.ContainerType.unknown;
            } else {
                switch (mimeType) {
                    case "application/vnd.apple.mpegurl":
                        containerType = QoEData.ContainerType.HttpLiveStreaming;
                        break;
                    case "application/vnd.ms-sstr+xml":
                        containerType = QoEData.ContainerType.SmoothStreaming;
                        break;
                    case "application/dash+xml":
                        containerType = QoEData.ContainerType.MpegDash;
                        break;
                    default:
                        containerType = QoEData.ContainerType.unknown;
                        break;
                }
            }
            manager.getQoEData().setContainerType(containerType);
        }
        setMediaSource(mediaSource);
    }

    /** Retries a load count times, after the given delay when one is set. */
    private static LoadErrorHandlingPolicy loadErrorHandlingPolicy(int count, final long delayMs) {
        return new DefaultLoadErrorHandlingPolicy(count) {
            @Override
            public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
                long delay = super.getRetryDelayMsFor(loadErrorInfo);
                // The configured delay replaces the default only when the default policy would
                // retry, e.g. with delayMs 2000 a retryable error waits 2000 ms, while a
                // non-retryable error still gives TIME_UNSET.
                return delay == C.TIME_UNSET || delayMs == C.TIME_UNSET ? delay : delayMs;
            }
        };
    }

    /** The first value of each header, e.g. {"A":["1","2"]} gives {"A":"1"}. */
    private static Map<String, String> toSingleValueHeaders(@Nullable Map<String, List<String>> map) {
        HashMap<String, String> result = new HashMap<>();
        if (map != null) {
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                // Headers with an empty value list are left out.
                if (!entry.getValue().isEmpty()) {
                    result.put(entry.getKey(), entry.getValue().get(0));
                }
            }
        }
        return result;
    }

    /**
     * Build errors from the source builder take the same path as player errors.
     */
    private void reportException(Exception error) {
        reportError(error);
    }

    /**
     * The player state is switched to Error, the error is dispatched to the app side
     * and the session resources are released.
     *
     * @param error Throwable that was causing irregular state.
     */
    private void reportError(Throwable error) {
        synchronized (lock) {
            // ERROR is set first and a thread waiting in prepare or awaitPreparation is woken, so
            // a synchronous prepare() returns on failure too.
            state = 10;
            if (awaitingPrepare) {
                MediaLog.d(TAG, "notify the error to the waiting thread");
                lock.notify();
            }
        }
        ExceptionParser.ParseResult result = ExceptionParser.parse(error);
        if (error instanceof MediaServerAds.IllegalContentUriException) {
            // An illegal content URI keeps the parsed type, severity and cause but takes code
            // -3001.
            result = new ExceptionParser.ParseResult(result.type, result.severity, -3001, result.cause);
        }
        MediaLog.e(TAG, "notifying error (" + result.severity + ", " + result.code + ":" + Integer.toHexString(result.code)
                + " result.cause = " + result.cause + ")", error);
        // Only for extra -2024: when the renderer or source error is a DRM session error whose
        // cause carries a redirect URL, that URL is kept as the NonSilentResponse.
        if (result.code == -2024 && error instanceof ExoPlaybackException) {
            Throwable drmError = error.getCause();
            if (drmError instanceof DrmSession.DrmSessionException) {
                Throwable drmErrorCause = drmError.getCause();
                if (drmErrorCause instanceof DocomoServerException) {
                    String url = ((DocomoServerException) drmErrorCause).getRedirectUrl();
                    nonSilentResponse = new NonSilentResponse(url);
                }
            }
        }
        QoEManager manager = qoeManager;
        if (manager != null) {
            StringWriter w = new StringWriter();
            error.printStackTrace(new PrintWriter(w));
            // QoE records the code and the error and is stopped before releaseSession drops it.
            manager.getQoEData().notifyError(result.code, error);
            manager.stop();
        }
        releaseSession();
        // Posted as message 100 with severity and code as arguments and the cause as object.
        postMessage(100, result.severity, result.code, result.cause);
    }

    /**
     * Periodic buffered-percentage reporter on the playback thread. It holds the player weakly, so
     * queued messages do not keep it alive.
     */
    public static class BufferingHandler extends Handler {
        static final int PERIODIC_STATUS_UPDATE = 1111;
        private boolean bufferingUpdating = false;
        WeakReference<IbisPlayer> playerRef;

        public BufferingHandler(Looper looper, IbisPlayer player) {
            super(looper);
            playerRef = new WeakReference<IbisPlayer>(player);
        }

        /**
         * Sends one message at once; handleMessage then reschedules itself every second while the
         * flag stays set.
         */
        private void bufferingUpdateStart() {
            bufferingUpdating = true;
            sendEmptyMessage(PERIODIC_STATUS_UPDATE);
        }

        private void bufferingUpdateStop() {
            // Only clears the flag, so the loop ends at its next message instead of at once.
            bufferingUpdating = false;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == PERIODIC_STATUS_UPDATE) {
                IbisPlayer player = playerRef.get();
                if (player != null && bufferingUpdating) {
                    player.reportBufferingStatus();
                    // execute again after 1 sec.
                    sendEmptyMessageDelayed(PERIODIC_STATUS_UPDATE, 1000L);
                }
            }
        }
    }

    /**
     * Samples position, buffer length and bandwidth into QoE every 250 ms, starting 10 ms after
     * start(). It keeps rescheduling even when its weak references are cleared, until
     * releaseSession removes its messages.
     */
    private static class QoEMonitor extends Handler {
        static final int EVENT_REFRESH = 123;

        final WeakReference<QoEManager> weakQoe;
        final WeakReference<IbisPlayer> weakPlayer;

        QoEMonitor(Looper looper, QoEManager qoe, IbisPlayer mediaPlayer) {
            super(looper);
            weakQoe = new WeakReference<>(qoe);
            weakPlayer = new WeakReference<>(mediaPlayer);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == EVENT_REFRESH) {
                QoEManager qoe = weakQoe.get();
                IbisPlayer player = weakPlayer.get();
                if (player != null & qoe != null) {
                    QoEData data = qoe.getQoEData();
                    long currentPosition = player.getCurrentPosition();
                    // Buffer length is buffered minus current position, e.g. 12000 - 9000 gives
                    // 3000; a negative result, possible when the live offset raises the current
                    // position, is skipped.
                    long bufferLength = player.getBufferedPosition() - currentPosition;
                    // let qoe data not hold negative value.
                    if (bufferLength >= 0L) {
                        data.setBufferLength(bufferLength);
                    }
                    data.setPosition(currentPosition);
                    data.setBandwidth(player.bandwidthMeter.getBitrateEstimate());
                }
                sendMessageDelayed(obtainMessage(EVENT_REFRESH), 250L);
            }
        }

        void start() {
            sendMessageDelayed(obtainMessage(EVENT_REFRESH), 10L);
        }
    }

    /**
     * Width passed to onVideoSizeChanged already includes the pixel aspect ratio.
     */
    public interface VideoListener {
        void onRenderedFirstFrame();

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    private final class MediaSourceBuilderListener implements MediaSourceBuilder.Callback {
        /**
         * The callback only posts, so buildMediaSource2 runs after the builder returns and on the
         * player's application looper.
         */
        @Override
        public void onMediaSourceBuildDone(final String mimeType, final Uri descriptorData,
                final Plugin.MediaSourceInfo sourceInfo) {
            // The builder calls back on the playback thread; the player is set up on its own looper.
            new Handler(exoPlayer.getApplicationLooper()).post(() -> buildMediaSource2(mimeType, descriptorData, sourceInfo));
        }

        @Override
        public void onMediaSourceBuildError(Exception e) {
            reportException(e);
        }
    }

    /**
     * An abstraction that builds the media source to be given to a player.
     */
    public interface MediaSourceBuilder {
        void buildMediaSource(IbisPlayer player, DataSource.Factory factory);

        /**
         * Called before each build and by stop, reset and release; a cancelled build must not call
         * back.
         */
        void cancel();

        interface Callback {
            void onMediaSourceBuildDone(String mimeType, Uri descriptorData,
                    Plugin.MediaSourceInfo sourceInfo);

            void onMediaSourceBuildError(Exception e);
        }
    }

    @TargetApi(23)
    private static final class PlaybackParamsHolder {

        public final PlaybackParams params;

        public PlaybackParamsHolder(PlaybackParams params) {
            this.params = params;
        }
    }

    /**
     * A fresh instance per prepare() carrying that call's generation; only the state and error
     * callbacks check it, the others act whatever the generation.
     */
    private class IbisPlayerListener implements Player.Listener, MediaSourceEventListener,
            DrmEventListener, NativePlugin.OnAlertListener, NativePlugin.OnPreAlertListener,
            NativePlugin.ScriptUpdateRequestListener, QoEManager.QoEErrorListener {

        private final int generation;

        public IbisPlayerListener(int generation) {
            this.generation = generation;
        }

        /**
         * Maps the library's track types to the numbers sent as arg2 of message 100109: video 1,
         * audio 2, text 3, anything else 0.
         */
        private int convertTrackTypeToMediaTrackType(int exoTrackType) {
            switch (exoTrackType) {
                case C.TRACK_TYPE_AUDIO:
                    return 2;
                case C.TRACK_TYPE_VIDEO:
                    return 1;
                case C.TRACK_TYPE_TEXT:
                    return 3;
                default:
                    return 0;
            }
        }

        /**
         * Log text for a format, e.g. bitrate 2048000 gives "2000K(2048000)", two channels give
         * "stereo"; resolution and audio parts are left out when their values are -1.
         */
        private String formatToString(Format format) {
            if (format == null) {
                return "no-format";
            }
            String videoResolution = "";
            if (format.width != -1 && format.height != -1) {
                videoResolution = " [" + format.width + "x" + format.height + ", " + format.frameRate + "]";
            }
            String audioQuality = "";
            if (format.channelCount != -1 && format.sampleRate != -1) {
                String ch;
                if (format.channelCount == 1) {
                    ch = "mono";
                } else if (format.channelCount == 2) {
                    ch = "stereo";
                } else {
                    ch = format.channelCount + "ch";
                }
                audioQuality = " [" + ch + ", " + format.sampleRate + "Hz]";
            }
            String lang = format.language == null ? "undef" : format.language;
            return format.bitrate / 1024 + "K(" + format.bitrate + ") " + format.containerMimeType + ", " + format.sampleMimeType + " lang=" + lang
                    + videoResolution + audioQuality;
        }

        /**
         * Values of 10000 and above are named "custom_" and other unknown ones "undef_", the same
         * split as the next two helpers.
         */
        private String nameForDataType(int dataType) {
            switch (dataType) {
                case C.DATA_TYPE_UNKNOWN:
                    return "unknown";
                case C.DATA_TYPE_MEDIA:
                    return "media";
                case C.DATA_TYPE_MEDIA_INITIALIZATION:
                    return "mediaInit";
                case C.DATA_TYPE_DRM:
                    return "drm";
                case C.DATA_TYPE_MANIFEST:
                    return "manifest";
                default:
                    if (dataType >= 10000) {
                        return "custom_" + dataType;
                    } else {
                        return "undef_" + dataType;
                    }
            }
        }

        private String nameForTrackSelectionReason(int reason) {
            switch (reason) {
                case C.SELECTION_REASON_UNKNOWN:
                    return "unknown";
                case C.SELECTION_REASON_INITIAL:
                    return "initial";
                case C.SELECTION_REASON_MANUAL:
                    return "manual";
                case C.SELECTION_REASON_ADAPTIVE:
                    return "adaptive";
                case C.SELECTION_REASON_TRICK_PLAY:
                    return "trickPlay";
                default:
                    if (reason >= 10000) {
                        return "custom_" + reason;
                    } else {
                        return "undef_" + reason;
                    }
            }
        }

        private String nameForTrackType(int type) {
            switch (type) {
                case C.TRACK_TYPE_UNKNOWN:
                    return "unknown";
                case C.TRACK_TYPE_DEFAULT:
                    return "default";
                case C.TRACK_TYPE_AUDIO:
                    return "audio";
                case C.TRACK_TYPE_VIDEO:
                    return "video";
                case C.TRACK_TYPE_TEXT:
                    return "text";
                case C.TRACK_TYPE_METADATA:
                    return "metadata";
                default:
                    if (type >= 10000) {
                        return "custom_" + type;
                    } else {
                        return "undef_" + type;
                    }
            }
        }

        @Override
        public void onAlert(String message) {
            // Plugin alerts go out as message 300 with the text as object; pre-alerts use the same
            // message with a QOEMessage.
            postMessageObject(300, message);
        }

        @Override
        public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                MediaLoadData mediaLoadData) {
        }

        @Override
        public void onDrmKeysRestored() {
        }

        @Override
        public void onDrmKeysRemoved() {
        }

        @Override
        public void onDrmKeyRequest(byte[] keyRequest) {
            // QoE keeps the key request bytes as given.
            if (qoeManager != null) {
                qoeManager.getQoEData().setDrmKeyRequest(keyRequest);
            }
        }

        @Override
        public void onDrmKeysLoadStarted(UUID uuid) {
            QoEManager qoe = qoeManager;
            if (qoe != null) {
                qoe.getQoEData().notifyDrmStart();
            }
        }

        @Override
        public void onDrmKeysLoaded(UUID uuid, KeyResponseInfo info) {
            // Message 202 with a null "license-error" signals a successful licence; the error path
            // below uses the same message and keys.
            Map<String, Object> extra = new HashMap<String, Object>();
            extra.put("license-error", null);
            extra.put("license-info", info);
            postMessage(202, 0, 0, extra);
            QoEManager qoe = qoeManager;
            if (qoe != null) {
                qoe.getQoEData().notifyDrmLoaded(uuid, info.url, info.restored);
                qoe.getQoEData().setLicenseInfo(info.data);
            }
        }

        @Override
        public void onDrmSessionManagerError(Exception e, KeyResponseInfo info,
                boolean notClosed) {
            // Only errors where notClosed is set are reported; the parsed cause is preferred over
            // the raw exception as the licence error.
            if (notClosed) {
                ExceptionParser.ParseResult result = ExceptionParser.parse(e);
                Map<String, Object> extra = new HashMap<String, Object>();
                Throwable reason = result.cause;
                extra.put("license-error", reason != null ? reason : e);
                extra.put("license-info", info);
                postMessage(202, result.severity, result.code, extra);
                QoEManager qoe = qoeManager;
                if (qoe != null && info != null) {
                    qoe.getQoEData().setLicenseInfo(info.data);
                }
            }
        }

        public void onExceedingBuffer(int size) {
            // Posted as message 200 with 100107 and the size.
            postMessage(200, 100107, size);
        }

        @Override
        public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                LoadEventInfo loadEventInfo,
                MediaLoadData mediaLoadData) {
            try {
                MediaLog.d(TAG, String.format(Locale.US, "chunk load canceled: w=%d %s %s/%s/%s @[%s~%s] %.3f format:%s",
                        windowIndex,
                        (mediaPeriodId != null ? String.format(Locale.US, "(p=%d seq=%s)", mediaPeriodId.periodUid.hashCode(),
                                String.valueOf(mediaPeriodId.windowSequenceNumber)) : null),
                        nameForDataType(mediaLoadData.dataType),
                        nameForTrackType(mediaLoadData.trackType),
                        nameForTrackSelectionReason(mediaLoadData.trackSelectionReason),
                        String.valueOf(mediaLoadData.mediaStartTimeMs), String.valueOf(mediaLoadData.mediaEndTimeMs),
                        loadEventInfo.elapsedRealtimeMs / 1000.0,
                        formatToString(mediaLoadData.trackFormat)));
            } catch (Exception e) {
                MediaLog.w(TAG, "error in printing a log: " + e);
            }
        }

        /**
         * Logs the chunk and posts message 200 with 100109, the mapped track type and the load
         * figures; a failure anywhere in the block skips the post too.
         */
        @Override
        public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                LoadEventInfo loadEventInfo,
                MediaLoadData mediaLoadData) {
            try {
                double chunkRate = -1.0;
                if (mediaLoadData.trackFormat != null
                        && mediaLoadData.trackFormat.bitrate != -1 && mediaLoadData.trackFormat.bitrate != 0
                        && mediaLoadData.mediaStartTimeMs != C.TIME_UNSET && mediaLoadData.mediaEndTimeMs != C.TIME_UNSET) {
                    // Chunk rate compares delivered bits per media second with the format bitrate,
                    // e.g. 500000 bytes over 2000 ms of media is 2000000 bps, which against
                    // 2500000 logs r=80%; a zero media duration counts as 1 ms.
                    long mediaDurationMs = mediaLoadData.mediaEndTimeMs - mediaLoadData.mediaStartTimeMs;
                    if (mediaDurationMs == 0L) {
                        mediaDurationMs = 1L;
                    }
                    long bps = (loadEventInfo.bytesLoaded * 8000L) / mediaDurationMs;
                    chunkRate = ((double) bps) / mediaLoadData.trackFormat.bitrate;
                }
                MediaLog.d(TAG, String.format(Locale.US,
                        "chunk load end: w=%d %s %s/%s/%s @[%s~%s] %.3f %dB/%dms(%dKbps) r=%s format:%s",
                        windowIndex,
                        (mediaPeriodId != null ? String.format(Locale.US, "(p=%d seq=%s)", mediaPeriodId.periodUid.hashCode(),
                                String.valueOf(mediaPeriodId.windowSequenceNumber)) : null),
                        nameForDataType(mediaLoadData.dataType),
                        nameForTrackType(mediaLoadData.trackType),
                        nameForTrackSelectionReason(mediaLoadData.trackSelectionReason),
                        String.valueOf(mediaLoadData.mediaStartTimeMs), String.valueOf(mediaLoadData.mediaEndTimeMs),
                        loadEventInfo.elapsedRealtimeMs / 1000.0,
                        loadEventInfo.bytesLoaded,
                        loadEventInfo.loadDurationMs,
                        (loadEventInfo.bytesLoaded * 8L) / (loadEventInfo.loadDurationMs + 1L),
                        chunkRate < 0.0 ? "n/a" : (int) (chunkRate * 100.0) + "%",
                        formatToString(mediaLoadData.trackFormat)));
                LoadPerformanceInformation info = new LoadPerformanceInformation(
                        mediaPeriodId != null ? mediaPeriodId.periodUid.hashCode() : -1L,
                        mediaPeriodId != null ? String.valueOf(mediaPeriodId.windowSequenceNumber) : "",
                        mediaLoadData.mediaStartTimeMs, mediaLoadData.mediaEndTimeMs,
                        loadEventInfo.bytesLoaded, loadEventInfo.loadDurationMs);
                postMessage(200, 100109, convertTrackTypeToMediaTrackType(mediaLoadData.trackType), info);
            } catch (Exception e) {
                MediaLog.w(TAG, "error in printing a log: " + e);
            }
        }

        @Override
        public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                LoadEventInfo loadEventInfo,
                MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            // Load errors are only counted and logged here and are not posted to the app.
            QoEManager qoe = qoeManager;
            if (qoe != null) {
                qoe.getQoEData().notifyLoadError();
            }
            ExceptionParser.ParseResult result = ExceptionParser.parse(error);
            List<String> errors = new ArrayList<>();
            Throwable e = error;
            // Collects the cause chain's class names, outermost first, for the log line.
            while (e != null) {
                errors.add(e.getClass().getName());
                e = e.getCause();
            }
            try {
                MediaLog.d(TAG, String.format(Locale.US,
                        "chunk load err (%d, %d): w=%d %s %s/%s/%s @[%s~%s] %.3f format:%s canceled=%b %s",
                        result.severity, result.code,
                        windowIndex,
                        (mediaPeriodId != null ? String.format(Locale.US, "(p=%d seq=%s)", mediaPeriodId.periodUid.hashCode(),
                                String.valueOf(mediaPeriodId.windowSequenceNumber)) : null),
                        nameForDataType(mediaLoadData.dataType),
                        nameForTrackType(mediaLoadData.trackType),
                        nameForTrackSelectionReason(mediaLoadData.trackSelectionReason),
                        String.valueOf(mediaLoadData.mediaStartTimeMs), String.valueOf(mediaLoadData.mediaEndTimeMs),
                        loadEventInfo.elapsedRealtimeMs / 1000.0,
                        formatToString(mediaLoadData.trackFormat),
                        wasCanceled,
                        errors.toString()));
            } catch (Exception ee) {
                MediaLog.w(TAG, "error in printing a log: " + ee);
            }
        }

        @Override
        public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                LoadEventInfo loadEventInfo,
                MediaLoadData mediaLoadData) {
            int trackType = mediaLoadData.trackType;
            Format trackFormat = mediaLoadData.trackFormat;
            QoEManager qoe = qoeManager;
            // QoE bitrate is taken only from media chunks of video or default tracks whose format
            // bitrate is known.
            if (qoe != null && (trackType == C.TRACK_TYPE_DEFAULT || trackType == C.TRACK_TYPE_VIDEO) && mediaLoadData.dataType == C.DATA_TYPE_MEDIA && trackFormat != null
                    && trackFormat.bitrate != -1) {
                qoe.getQoEData().notifyBitrate(mediaLoadData.mediaStartTimeMs, trackFormat.bitrate);
            }
            try {
                MediaLog.d(TAG, String.format(Locale.US, "chunk load start: w=%d %s %s/%s/%s @[%s~%s] %.3f format:%s",
                        windowIndex,
                        (mediaPeriodId != null ? String.format(Locale.US, "(p=%d seq=%s)", mediaPeriodId.periodUid.hashCode(),
                                String.valueOf(mediaPeriodId.windowSequenceNumber)) : null),
                        nameForDataType(mediaLoadData.dataType),
                        nameForTrackType(mediaLoadData.trackType),
                        nameForTrackSelectionReason(mediaLoadData.trackSelectionReason),
                        String.valueOf(mediaLoadData.mediaStartTimeMs), String.valueOf(mediaLoadData.mediaEndTimeMs),
                        loadEventInfo.elapsedRealtimeMs / 1000.0,
                        formatToString(mediaLoadData.trackFormat)));
            } catch (Exception e) {
                MediaLog.w(TAG, "error in printing a log: " + e);
            }
        }

        /**
         * Drives the public states from the player's states, on the player's looper, for the
         * current generation only.
         */
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            if (IbisPlayer.this.generation != generation) {
                return;
            }
            // Computed before updatePlaybackState overwrites lastPlaybackState, otherwise every
            // change would look like no change.
            boolean stateChanged = lastPlaybackState != playbackState;
            updatePlaybackState();
            if (seekAfterAd) {
                seekAfterAd = false;
            }
            // Transitions, PREPARED and COMPLETED included, happen only when a callback handler
            // exists; without one, preparation never completes here.
            if (stateChanged && callbackHandler != null) {
                QoEManager qoe = qoeManager;
                if (playbackState == Player.STATE_BUFFERING) {
                    // Buffering before preparation or on local sources posts nothing.
                    if (prepared && networkSource) {
                        postMessage(200, 701, 0);
                        if (qoe != null) {
                            qoe.getQoEData().notifyBufferingStart();
                        }
                    }
                } else if (playbackState == Player.STATE_READY) {
                    // prepared state.
                    if (!prepared && prepareStarted) {
                        if (seeking) {
                            seeking = false;
                        }
                        if (seekAfterAd) {
                            seekAfterAd = false;
                        }
                        synchronized (lock) {
                            prepared = true;
                            prepareStarted = false;
                            if (awaitingPrepare) {
                                MediaLog.d(TAG, "notify the completion to the waiting thread");
                                lock.notify();
                            }
                            state = 4;
                        }
                        selectAllTextTracks();
                        postPlaybackState(1);
                        if (qoe != null) {
                            long duration = getDuration();
                            if (duration != C.TIME_UNSET) {
                                qoe.getQoEData().setDuration(duration);
                            }
                            qoe.getQoEData().notifyPrepared();
                            // Playback start goes to QoE now when no video codec name is known yet
                            // or no surface is set; otherwise onRenderedFirstFrame reports it.
                            if (!videoCodecInfo.getInfo().containsKey("CODEC_NAME") || surface == null) {
                                qoe.reportPlaybackStarted();
                            }
                        }
                        if (qoeMonitor != null) {
                            qoeMonitor.start();
                        }
                        if (networkSource) {
                            bufferingHandler.bufferingUpdateStart();
                        }
                    } else if (seeking) {
                        onSeekComplete();
                    } else if (seekAfterAd) {
                        seekAfterAd = false;
                        if (networkSource) {
                            postMessage(200, 702, 0);
                        }
                    } else if (networkSource) {
                        postMessage(200, 702, 0);
                        if (qoe != null) {
                            qoe.getQoEData().notifyBufferingEnd();
                        }
                    }
                } else if (playbackState == Player.STATE_ENDED) {
                    playbackEnded = true;
                    // Looping seeks internally to 0 and plays again without leaving STARTED or
                    // posting a completion.
                    if (looping) {
                        seekTo(0L, true);
                        playbackEnded = false;
                        exoPlayer.setPlayWhenReady(true);
                    } else {
                        if (seeking) {
                            onSeekComplete();
                        }
                        // fire the completion event and stop the buffering monitor.
                        bufferingHandler.bufferingUpdateStop();
                        exoPlayer.setPlayWhenReady(false);
                        synchronized (lock) {
                            state = 8;
                        }
                        if (qoe != null) {
                            qoe.getQoEData().notifyCompleted();
                            qoe.stop();
                        }
                        postPlaybackState(2);
                    }
                }
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            if (IbisPlayer.this.generation != generation) {
                return;
            }
            reportError(error);
        }

        @Override
        public void onPreAlert(NativePlugin.QOEHighlyCriticalInfo alertInfo, NativePlugin.QOEViewInfo viewInfo,
                String charset) {
            postMessageObject(300, new QOEMessage(alertInfo, viewInfo, charset));
        }

        /**
         * Stores the delay that seekTo keeps clear of the end of the duration.
         */
        public void onPresentationHint(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, long delayMs) {
            MediaLog.d(TAG, "presentation delay " + delayMs);
            presentationDelay = delayMs;
        }

        @Override
        public void onQoEError(Exception error) {
        }

        @Override
        public void onScriptUpdateRequest(NativePlugin.PluginUpdateInfo info) {
            if (plugin != null) {
                plugin.requestScriptUpdate(info);
            }
        }

        /**
         * Live is decided from the manifest type: DASH dynamic, SmoothStreaming live, or an HLS
         * playlist without an end tag. A null manifest leaves live unchanged, and an unknown
         * manifest type sets it to false.
         */
        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            Object manifest = getManifest();
            if (manifest != null) {
                boolean isLive = false;
                if (manifest instanceof DashManifest) {
                    // Dynamic MPEG DASH contents
                    isLive = ((DashManifest) manifest).dynamic;
                } else if (manifest instanceof SsManifest) {
                    isLive = ((SsManifest) manifest).isLive;
                } else if (manifest instanceof HlsMediaPlaylist) {
                    // HLS
                    isLive = !(((HlsMediaPlaylist) manifest).hasEndTag);
                } else if (manifest instanceof HlsManifest) {
                    HlsMediaPlaylist media =
                            ((HlsManifest) manifest).mediaPlaylist;
                    if (media != null) {
                        isLive = !media.hasEndTag;
                    }
                } else {
                    isLive = false;
                }
                live = isLive;
            }
            // Offsets are taken once per session from the last period, so the reported live
            // position counts from that period's start.
            if (!timeline.isEmpty() && !timelineInitialized && live) {
                timelineInitialized = true;
                if (timeline.getPeriodCount() > 0) {
                    Timeline.Period period = timeline.getPeriod(timeline.getPeriodCount() - 1, new Timeline.Period());
                    windowOffset = -period.getPositionInWindowMs();
                    lastPeriodOffset = period.getPositionInWindowMs();
                }
            }
        }

        @Override
        public void onUpstreamDiscarded(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                MediaLoadData mediaLoadData) {
            MediaLog.d(TAG, "upstream discarded: " + nameForTrackType(mediaLoadData.trackType) + ", "
                    + String.valueOf(mediaLoadData.mediaStartTimeMs) + "~" + String.valueOf(mediaLoadData.mediaEndTimeMs));
        }
    }

    /**
     * Receives renderer callbacks on the playback thread, records codec and format details, posts
     * messages and forwards to the app listeners that are set.
     */
    private final class IbisComponentListener implements VideoRendererEventListener, AudioRendererEventListener, TextOutput,
            MetadataOutput {

        /**
         * Recently seen key ids shared by audio and video, compared by content and capped at 9:
         * when full the oldest is dropped before adding, e.g. a tenth distinct key evicts the
         * first, which is posted again if it comes back.
         */
        private final List<byte[]> usingKeyIdentifiers = new ArrayList<>(10);

        @Override
        public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs,
                long initializationDurationMs) {
            audioCodecInfo.setCodecName(decoderName);
            if (audioListener != null) {
                audioListener.onAudioDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
            }
        }

        @Override
        public void onAudioDisabled(DecoderCounters counters) {
            if (audioListener != null) {
                audioListener.onAudioDisabled(counters);
            }
            audioFormat = null;
            audioCounters = null;
        }

        @Override
        public void onAudioEnabled(DecoderCounters counters) {
            audioCounters = counters;
            if (audioListener != null) {
                audioListener.onAudioEnabled(counters);
            }
        }

        /**
         * Posts message 200 with 100108 and the key id only for a key not in the recent list.
         */
        public void onAudioProtectionKeyChange(byte[] keyIdentifier) {
            for (byte[] identifier : usingKeyIdentifiers) {
                if (Arrays.equals(identifier, keyIdentifier)) {
                    // already used.
                    return;
                }
            }
            if (usingKeyIdentifiers.size() >= 9) {
                // remove the oldest one from the stack.
                usingKeyIdentifiers.remove(0);
            }
            // add the given new key identifier into the stack.
            usingKeyIdentifiers.add(keyIdentifier);
            postMessage(200, 100108, 0, keyIdentifier);
        }

        /**
         * Note the argument order: offload first, then tunneling.
         */
        public void onAudioTrackMode(boolean tunneling, boolean offload) {
            audioCodecInfo.setAudioFlags(offload, tunneling);
        }

        @Override
        public void onAudioUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
            if (audioListener != null) {
                audioListener.onAudioUnderrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
            }
        }

        /**
         * QoE gets the current time in seconds; the message carries the number of drop times, not
         * count.
         */
        public void onConsecutivelyDroppedFrames(long count, long[] times) {
            QoEManager qoe = qoeManager;
            if (qoe != null) {
                qoe.getQoEData().notifyConsecutiveDrops((int) (System.currentTimeMillis() / 1000L), count, times);
            }
            postMessage(200, 100106, times.length);
        }

        @Override
        public void onCues(List<Cue> cues) {
        }

        @Override
        public void onDroppedFrames(int count, long elapsedMs) {
            if (videoRendererListener != null) {
                videoRendererListener.onDroppedFrames(count, elapsedMs);
            }
        }

        @Override
        public void onMetadata(Metadata metadata) {
            if (metadataOutput != null) {
                metadataOutput.onMetadata(metadata);
            }
        }

        /**
         * The app's VideoListener hears of the first frame only when it was rendered to the
         * current surface; the renderer listener always does.
         */
        @Override
        public void onRenderedFirstFrame(Object output, long renderTimeMs) {
            QoEManager qoe = qoeManager;
            if (qoe != null) {
                qoe.getQoEData().notifyFirstFrame();
                qoe.reportPlaybackStarted();
            }
            if (videoListener != null && surface == output) {
                videoListener.onRenderedFirstFrame();
            }
            if (videoRendererListener != null) {
                videoRendererListener.onRenderedFirstFrame(output, renderTimeMs);
            }
        }

        /**
         * Posted as message 200 with 100105.
         */
        public void onTunneledPlaybackEnabled() {
            postMessage(200, 100105, 0);
        }

        @Override
        public void onVideoCodecError(Exception e) {
        }

        @Override
        public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs,
                long initializationDurationMs) {
            videoCodecInfo.setCodecName(decoderName);
            if (videoRendererListener != null) {
                videoRendererListener.onVideoDecoderInitialized(decoderName, initializedTimestampMs,
                        initializationDurationMs);
            }
        }

        @Override
        public void onVideoDecoderReleased(String decoderName) {
        }

        public void onVideoDecodingTimes(long videoProcessingMs, int filteredInCheck, long interval) {
            QoEManager qoe = qoeManager;
            if (qoe != null) {
                qoe.getQoEData().notifyDecodingTimes(videoProcessingMs, filteredInCheck, interval);
            }
        }

        @Override
        public void onVideoDisabled(DecoderCounters counters) {
            if (videoRendererListener != null) {
                videoRendererListener.onVideoDisabled(counters);
            }
            videoFormat = null;
            videoCounters = null;
        }

        @Override
        public void onVideoEnabled(DecoderCounters counters) {
            videoCounters = counters;
            if (videoRendererListener != null) {
                videoRendererListener.onVideoEnabled(counters);
            }
        }

        @Override
        public void onVideoFrameProcessingOffset(long totalProcessingOffsetUs, int frameCount) {
        }

        @Override
        public void onVideoInputFormatChanged(Format format) {
            videoFormat = format;
            // 100104 is posted whenever format.bitrate changes to a new positive value. prepare() resets
            // lastVideoBitrate to -1, so the first value of each session is always posted.
            if (format.bitrate > 0 && lastVideoBitrate != format.bitrate) {
                lastVideoBitrate = format.bitrate;
                postMessage(200, 100104, lastVideoBitrate);
            }
            videoCodecInfo.setFormat(format);
            if (videoRendererListener != null) {
                videoRendererListener.onVideoInputFormatChanged(format);
            }
        }

        /**
         * Posted as message 200 with 700 and the lag amount.
         */
        public void onVideoLag(int by) {
            postMessage(200, 700, by);
        }

        public void onVideoProtectionKeyChange(byte[] keyIdentifier) {
            for (byte[] identifier : usingKeyIdentifiers) {
                if (Arrays.equals(identifier, keyIdentifier)) {
                    // already used.
                    return;
                }
            }
            if (usingKeyIdentifiers.size() >= 9) {
                // remove the oldest one from the stack.
                usingKeyIdentifiers.remove(0);
            }
            // add the given new key identifier into the stack.
            usingKeyIdentifiers.add(keyIdentifier);
            postMessage(200, 100108, 0, keyIdentifier);
        }

        /**
         * Posted as message 200 with 3.
         */
        public void onVideoRenderingStart() {
            postMessage(200, 3, 0);
        }

        /**
         * Width is scaled by the pixel aspect ratio, e.g. 1280x1080 at 1.5 gives 1920x1080, which
         * is stored, posted as message 5 and given to QoE; the forwarded VideoSize still carries
         * the ratio.
         */
        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            int width = videoSize.width;
            float pixelWidthHeightRatio = videoSize.pixelWidthHeightRatio;
            if (pixelWidthHeightRatio > 0.0F) {
                width = (int) (width * pixelWidthHeightRatio);
            }
            videoWidth = width;
            int height = videoSize.height;
            videoHeight = height;
            postMessage(5, width, height);
            QoEManager qoe = qoeManager;
            if (qoe != null) {
                qoe.getQoEData().setVideoSize(width, height);
            }
            VideoListener listener = videoListener;
            int unappliedRotationDegrees = videoSize.unappliedRotationDegrees;
            if (listener != null) {
                videoListener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
            }
            if (videoRendererListener != null) {
                VideoSize adjustedSize = new VideoSize(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
                videoRendererListener.onVideoSizeChanged(adjustedSize);
            }
        }

        /**
         * The input format is stored for getRendererFormat and for the audio codec info.
         */
        @Override
        public void onAudioInputFormatChanged(Format format, @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {
            audioFormat = format;
            audioCodecInfo.setFormat(format);
            if (audioListener != null) {
                audioListener.onAudioInputFormatChanged(format, decoderReuseEvaluation);
            }
        }

        @Override
        public void onCues(CueGroup cues) {
            if (cueListener != null) {
                cueListener.onCues(cues);
            }
        }

        /**
         * Applies the same bitrate-change rule as the one-argument form and also forwards the
         * decoder reuse evaluation.
         */
        @Override
        public void onVideoInputFormatChanged(Format format, @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {
            videoFormat = format;
            if (format.bitrate > 0 && lastVideoBitrate != format.bitrate) {
                lastVideoBitrate = format.bitrate;
                postMessage(200, 100104, lastVideoBitrate);
            }
            videoCodecInfo.setFormat(format);
            if (videoRendererListener != null) {
                videoRendererListener.onVideoInputFormatChanged(format, decoderReuseEvaluation);
            }
        }
    }

    /**
     * Holds one side source; headers are wrapped unmodifiable, or empty when null.
     */
    private class ExternalSourceBundle {
        public final Uri uri;
        public final String mimeType;
        public final Map<String, List<String>> headers;

        public ExternalSourceBundle(Uri uri, String mimeType, Map<String, List<String>> headers) {
            this.uri = uri;
            this.mimeType = mimeType;
            if (headers != null) {
                this.headers = Collections.unmodifiableMap(headers);
            } else {
                this.headers = Collections.emptyMap();
            }
        }
    }

    /**
     * Object of message 300 posted by onPreAlert.
     */
    public class QOEMessage {
        public final NativePlugin.QOEHighlyCriticalInfo alertInfo;
        public final NativePlugin.QOEViewInfo viewInfo;
        public final String charset;

        public QOEMessage(NativePlugin.QOEHighlyCriticalInfo alertInfo, NativePlugin.QOEViewInfo viewInfo,
                String charset) {
            this.alertInfo = alertInfo;
            this.viewInfo = viewInfo;
            this.charset = charset;
        }
    }
}
