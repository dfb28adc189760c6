package ini.dcm.mediaplayer.ibis;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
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
import com.google.android.exoplayer2.C_2;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.g0_2;
import com.google.android.exoplayer2.h0_2;
import com.google.android.exoplayer2.i0_2;
import com.google.android.exoplayer2.l0_2;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.o0_2;
import com.google.android.exoplayer2.p0_2;
import com.google.android.exoplayer2.s_2;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.e0_2;
import com.google.android.exoplayer2.source.r_2;
import com.google.android.exoplayer2.source.w_2;
import com.google.android.exoplayer2.t0_2;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.y_2;
import com.google.android.exoplayer2.x;

import d1.t_2;

import ini.dcm.mediaplayer.LoadPerformanceInformation;
import ini.dcm.mediaplayer.MediaClientAds;
import ini.dcm.mediaplayer.MediaServerAds;
import ini.dcm.mediaplayer.NonSilentResponse;
import ini.dcm.mediaplayer.PlayReadyAgent;
import ini.dcm.mediaplayer.PlayerConfiguration;
import ini.dcm.mediaplayer.PlayerSettings;
import ini.dcm.mediaplayer.common.AbrConfiguration;
import ini.dcm.mediaplayer.common.MediaLogRegistry;
import ini.dcm.mediaplayer.common.TrackController;
import mediaplayer.ibis.drm.DrmEventListener;
import mediaplayer.ibis.drm.DrmProvisioner;
import mediaplayer.ibis.drm.IbisDrmSessionManager;
import mediaplayer.ibis.drm.IbisHttpDrmCallback;
import mediaplayer.ibis.drm.IbisMediaDrmFactory;
import ini.dcm.mediaplayer.ibis.js.DocomoServerException;
import ini.dcm.mediaplayer.ibis.plugin.Plugin;
import ini.dcm.mediaplayer.ibis.upstream.IbisDataSourceFactory;
import ini.dcm.mediaplayer.metadata.MediaMetaData;
import ini.dcm.mediaplayer.metadata.MetaData;
import ini.dcm.mediaplayer.plugin.JavaPlugin;
import ini.dcm.mediaplayer.plugin.JsPlugin;
import ini.dcm.mediaplayer.plugin.NativePlugin;
import ini.dcm.mediaplayer.plugin.NativePluginWrapper;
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

@TargetApi(16)
public class IbisPlayer {
    private static final String TAG = "IbisPlayer";

    private static boolean extensionsRegistered;

    // For ads
    private ImaAdsLoader.Builder adsLoaderBuilder;
    private com.google.android.exoplayer2.upstream.c_2 bandwidthMeter;
    private boolean hasAds;
    private y_2 transferListener;
    private MediaClientAds.OnAdEventListener adEventListener;
    private msdk41.e_2 renderersManager;
    private MediaClientAds.OnAdErrorListener adErrorListener;
    private boolean adsLoaderCreated;
    private Handler eventHandler;
    private Map<String, List<String>> headers;
    private h0_2.d_2 playerListener;
    @Nullable
    private Map<String, String> requestHeaders;
    /**
     * Set if there are any configuration changes issued while the request to SystemService is on flight.
     */
    private boolean prepareDeferred;
    private Plugin plugin;
    private Looper looper;
    private IbisPlayerListener eventListener;
    private QoEManager qoeManager;
    private QoEMonitor qoeMonitor;
    private DeviceStatusMonitor metricsReporter;
    private TrackController trackController;
    private com.google.android.exoplayer2.upstream.g_2.a dataSourceFactory;
    private com.google.android.exoplayer2.drm.f_2 drmSessionManager;
    private IbisMediaDrmFactory drmFactory;
    @Nullable
    private AudioTrack audioTrack;
    private com.google.android.exoplayer2.n_2 exoPlayer;
    private boolean looping;
    private l0_2[] renderers;
    private IbisComponentListener componentListener;
    private s_2 videoFormat;
    private s_2 audioFormat;
    private Surface surface;
    private MediaMetaData metaData;
    private R0.m_2 cueListener;
    private z0.e_2 metadataOutput;
    private boolean hdrContent;
    private VideoListener videoListener;
    private com.google.android.exoplayer2.audio.g_2 audioListener;
    private d1.s_2 videoRendererListener;
    private F0.f_2 videoCounters;
    private F0.f_2 audioCounters;
    private MediaClientAds clientAds;
    private String adTagUrl;
    private boolean tunnelingEnabled;
    private c1.b_2 adMediaSourceFactory;
    private ImaAdsLoader adsLoader;
    private boolean live = false;
    private boolean timelineInitialized = false;
    private long windowOffset = 0L;
    private long lastPeriodOffset = 0L;
    private boolean adResumePending = false;
    private int minBufferMs = 8000;
    private int maxBufferMs = 8000;
    private NonSilentResponse nonSilentResponse = null;
    private String mimeType = null;
    private final Object lock;
    private int state;
    private final String userAgent;
    private final MediaSourceBuilder.Callback sourceBuilderCallback;
    private Context context;
    private final List<ExternalSourceBundle> externalSources;
    private final Handler callbackHandler;
    private final HandlerThread playbackThread;
    private final Handler playbackHandler;
    private final boolean codecReuseEnabled;
    private final BufferingHandler bufferingHandler;
    private int audioSessionId;
    private com.google.android.exoplayer2.audio.e_2 audioAttributes;
    private int audioStreamType;
    // responding to a prepare() call.
    private volatile int generation;
    private Map<String, String> pendingParams;
    private boolean prepared;
    private boolean prepareStarted;
    private boolean awaitingPrepare;
    /**
     * A state of whether the source seek is on-flight or not.
     */
    private boolean seeking;
    private boolean seekAfterAd;
    private boolean networkSource;
    private boolean pluginSessionOpen;
    private int videoWidth;
    private int videoHeight;
    private String sourceUri;
    private final CopyOnWriteArrayList<VideoListener> videoListeners;
    private int lastPlaybackState;
    private boolean playing;
    private DefaultMediaSourceBuilder mediaSourceBuilder;
    private boolean playbackEnded;
    /**
     * Holds the speed value from C_2.b, which is given to g0_2 and the bandwidth meter. setVolume
     * does not use it.
     */
    private float volume;
    /**
     * Set by onPresentationHint and subtracted from the duration when clamping seeks.
     */
    private long presentationDelay;
    @NonNull
    private PlayerConfiguration configuration;
    @NonNull
    private PlayerOptions playerOptions;
    private final CodecInfo audioCodecInfo;
    private final CodecInfo videoCodecInfo;
    private int lastVideoHeight;

    public IbisPlayer(Handler eventHandler) {
        this(eventHandler, false);
    }

    public IbisPlayer(Handler callbackHandler, boolean enableReusable) {
        String userAgent = PlayerSettings.getInstance().get("player.userAgent");
        // The lock is the player itself, so outside code synchronizing on it contends with every
        // state check.
        this.lock = this;
        this.state = 1;
        this.userAgent = TextUtils.isEmpty(userAgent) ? "NEO Player" : userAgent;
        this.sourceBuilderCallback = new MediaSourceBuilderListener();
        registerExtensions();
        this.context = null;
        this.externalSources = new ArrayList<>();
        this.callbackHandler = callbackHandler;
        // The playback thread lives until release() quits it.
        playbackThread = new HandlerThread("NewIbisPlayerHandler");
        playbackThread.start();
        playbackHandler = new Handler(playbackThread.getLooper());
        codecReuseEnabled = enableReusable;
        bufferingHandler = new BufferingHandler(playbackThread.getLooper(), this);
        audioSessionId = 0;
        audioAttributes = com.google.android.exoplayer2.audio.e_2.g;
        audioStreamType = 1;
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
        lastPlaybackState = 1;
        playing = false;
        nonSilentResponse = null;
        mimeType = null;
        mediaSourceBuilder = null;
        playbackEnded = false;
        volume = 1.0f;
        presentationDelay = 0L;
        playerOptions = (configuration = new PlayerConfiguration()).getPlayerOptions();
        audioCodecInfo = new CodecInfo();
        videoCodecInfo = new CodecInfo();
        lastVideoHeight = -1;
    }

    /**
     * The loader is released on the main thread, so adsLoader may still be set just after this
     * returns. The other ad fields are cleared at once.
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
        adMediaSourceFactory = null;
        adsLoaderBuilder = null;
        hasAds = false;
        adEventListener = null;
        adErrorListener = null;
    }

    /**
     * discards all the pending callback queue for all threads.
     */
    private void resetListeners() {
        eventHandler = null;
        playerListener = null;
        prepareDeferred = false;
    }

    /**
     * Runs once, and later calls return early. The playback thread is quit here, and reset()
     * throws in END, so a released player cannot be reused.
     */
    public void release() {
        synchronized (lock) {
            if (state == 9) {
                return;
            }
            state = 9;
        }
        // Below API 21 the session id is held by an AudioTrack from obtainAudioSessionId, which
        // must be released with the player.
        if (com.google.android.exoplayer2.util.l0_2.a_4 < 21) {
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
        lastPlaybackState = 4;
        h0_2 player = exoPlayer;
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
        playbackHandler.removeCallbacksAndMessages(null);
        bufferingHandler.removeCallbacksAndMessages(null);
        releaseSession();
        pendingParams.clear();
        playbackThread.quit();
        videoCodecInfo.reset();
        audioCodecInfo.reset();
        resetListeners();
        resetAds();
    }

    /**
     * Throws only in END and is allowed from ERROR. The ExoPlayer, renderers, audio session id,
     * surface, plugin, looping, tunneling and buffer sizes survive for the next prepare().
     */
    public void reset() {
        synchronized (lock) {
            if (!isNotInState(9)) {
                throw new IllegalStateException("Player state is invalid : " + getStateName());
            }
            state = 1;
        }
        // Incremented before anything else, so callbacks already queued for the old session are
        // ignored.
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
        lastPlaybackState = 4;
        h0_2 player = exoPlayer;
        if (player != null) {
            player.a((g0_2) null);
            exoPlayer.a();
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
        volume = 1.0F;
        presentationDelay = 0L;
        live = false;
        timelineInitialized = false;
        windowOffset = 0L;
        videoCodecInfo.reset();
        audioCodecInfo.reset();
        lastVideoHeight = -1;
        resetListeners();
        resetAds();
    }

    /**
     * Mode 1 maps to g, 2 to d, 3 to e, 4 to f, and any other value to g. While preparation is
     * deferred this returns silently, even without a player.
     */
    public void updateSeekParameters() {
        com.google.android.exoplayer2.n_2 player = exoPlayer;
        if (player == null && !prepareDeferred) {
            throw new IllegalStateException("Player is invalid : " + getStateName());
        }
        if (prepareDeferred) {
            return;
        }
        int mode = playerOptions.seekParametersMode;
        player.a(mode != 1 ? mode != 2 ? mode != 3 ? mode != 4 ? p0_2.g : p0_2.f : p0_2.e : p0_2.d : p0_2.g);
    }

    public void skipAd() {
        ImaAdsLoader loader = adsLoader;
        if (loader != null) {
            loader.skipAd();
        }
    }

    /**
     * Valid in PREPARED, STARTED, PAUSED and COMPLETED, and a no-op when already STARTED. The play
     * event (what 1, arg 1) is not sent for the first start from PREPARED.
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
            manager.getData().notifyPlay(getCurrentPosition());
        }
        if (playbackEnded) {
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
     * Valid from PREPARED to COMPLETED. prepared is cleared so the next prepare(), which STOPPED
     * allows, waits for a fresh ready state.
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
        // The inner player is only stopped when its state is neither 1 nor 4.
        if (playbackState != 1 && playbackState != 4) {
            prepared = false;
            exoPlayer.a();
        }
        setPlayWhenReady(false);
    }

    /**
     * Stops the device status monitor, the QoE monitor and the QoE manager, then closes the plugin
     * session. The flag is cleared before closing, so a close that throws is only logged and not
     * retried.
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
                pluginSessionOpen = false;
                plugin.closeSession();
            } catch (Exception e) {
                MediaLog.d(TAG, "error while closing plugin: " + e);
            }
        }
    }

    /**
     * If opening fails on a wrapped JsPlugin, the plugin is replaced by a JavaPlugin wrapper but
     * left unopened, and the next call opens it. Any other failure is rethrown as
     * IllegalStateException.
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
                    if (failed instanceof NativePluginWrapper
                            && ((NativePluginWrapper) failed).getNativePlugin() instanceof JsPlugin) {
                        // try to instantiate JavaPlugin as an alternative.
                        JavaPlugin javaPlugin = new JavaPlugin(context);
                        plugin = new NativePluginWrapper(javaPlugin);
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

    private void updatePlaybackState() {
        boolean isPlaying = exoPlayer.o();
        int newPlaybackState = getPlaybackState();
        if (playing != isPlaying || lastPlaybackState != newPlaybackState) {
            playing = isPlaying;
            lastPlaybackState = newPlaybackState;
        }
    }

    /**
     * Posts the buffered percentage only while the player state is 2 or 3.
     */
    private void reportBufferingStatus() {
        int playbackState = lastPlaybackState;
        if (playbackState == 3 || playbackState == 2) {
            postMessage(3, getBufferedPercentage(), 0);
        }
    }

    /**
     * The buffering-end message and the QoE notifications are sent only for network sources.
     */
    private void onSeekComplete() {
        seeking = false;
        postPlaybackState(4);
        if (networkSource) {
            postMessage(200, 702, 0);
            QoEManager manager = qoeManager;
            if (manager != null) {
                manager.getData().notifyBufferingEnd();
                manager.getData().notifySeekEnd();
            }
        }
    }

    /**
     * Parsers and the log registry are added once per process, however many players exist.
     */
    private static synchronized void registerExtensions() {
        if (!extensionsRegistered) {
            extensionsRegistered = true;
            ExceptionParser.addParser(CoreExceptionParser.getInstance());
            ExceptionParser.addParser(MissingFieldErrorMapper.getInstance());
            ExceptionParser.addParser(Q0.c_2.a());
            ExceptionParser.addParser(M0.b_2.a());
            ExceptionParser.addParser(com.google.android.exoplayer2.source.hls.f_2.a());
            MediaLogRegistry.register(new j1.c_2.a());
        }
    }

    private int getPlaybackState() {
        return exoPlayer.u();
    }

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

    public Map<String, String> getVideoCodecInfo() {
        synchronized (lock) {
            if (!isInState(4, 5, 6, 8)) {
                throw new IllegalStateException("Player state is invalid : " + getStateName());
            }
            if (exoPlayer == null) {
                throw new IllegalStateException("Player is invalid : " + getStateName());
            }
        }
        return videoCodecInfo.toMap();
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public boolean isAdSkippable() {
        ImaAdsLoader loader = adsLoader;
        return loader != null && loader.isSkippable();
    }

    public boolean isLive() {
        return live;
    }

    /**
     * Throws only in ERROR. True needs both STARTED and the player reporting that it plays, so it
     * can be false while STARTED and buffering.
     */
    public boolean isPlaying() {
        synchronized (lock) {
            if (!isNotInState(10)) {
                throw new IllegalStateException("Player state is invalid : " + getStateName());
            }
            if (state == 5) {
                h0_2 player = exoPlayer;
                if (player != null && player.o()) {
                    return true;
                }
            }
            return false;
        }
    }

    public boolean isPlayingAd() {
        return exoPlayer.d();
    }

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
            manager.getData().notifyPause(getCurrentPosition());
        }
        setPlayWhenReady(false);
        Handler handler = eventHandler;
        if (handler != null) {
            handler.obtainMessage(1, 0, 0, null).sendToTarget();
        }
    }

    public void setVideoScalingMode(int mode) {
        synchronized (lock) {
            if (!isInState(2, 4, 3, 5, 6, 7, 8)) {
                throw new IllegalStateException("Player state is invalid : " + getStateName());
            }
        }
        if (mode == 1) {
            audioStreamType = 1;
        } else {
            audioStreamType = 2;
        }
        for (l0_2 renderer : renderers) {
            // message 4 to the video renderers
            if (renderer.g() == 2) {
                exoPlayer.a(renderer).a(4).a(Integer.valueOf(audioStreamType)).k();
            }
        }
    }

    public int getAudioSessionId() {
        return audioSessionId;
    }

    public int getBufferedPercentage() {
        return exoPlayer.y();
    }

    public long getBufferedPosition() {
        return exoPlayer.m();
    }

    public Object getManifest() {
        return exoPlayer.l();
    }

    public long getRawPosition() {
        synchronized (lock) {
            if (!isInState(1, 2, 4, 3, 5, 6, 7, 8)) {
                MediaLog.w(TAG, "Player state is invalid : " + getStateName());
                return 0L;
            }
        }
        h0_2 player = exoPlayer;
        if (player != null) {
            return player.C();
        }
        return 0L;
    }

    /**
     * Outside IDLE..COMPLETED this logs and returns 0 instead of throwing. For live content the
     * raw position is shifted by windowOffset.
     */
    public long getCurrentPosition() {
        synchronized (lock) {
            if (!isInState(1, 2, 4, 3, 5, 6, 7, 8)) {
                MediaLog.w(TAG, "Player state is invalid : " + getStateName());
                return 0L;
            }
        }
        h0_2 player = exoPlayer;
        if (player != null) {
            if (live) {
                if (!player.t().isEmpty() && exoPlayer.t().getPeriodCount() > 0 && exoPlayer.B() >= 0) {
                    t0_2.b_2 period = exoPlayer.t().getPeriod(exoPlayer.B(), new t0_2.b_2(), true);
                    long previousOffset = lastPeriodOffset;
                    long periodOffset = period.e;
                    // When the current period's offset moves, windowOffset moves by the same
                    // amount. For example, an offset going from 10000 to 12000 lowers windowOffset
                    // by 2000, so the same raw position reports 2000 more.
                    if (previousOffset != periodOffset) {
                        windowOffset -= periodOffset - previousOffset;
                        lastPeriodOffset = periodOffset;
                    }
                }
                return exoPlayer.C() - windowOffset;
            }
            return player.E();
        }
        return 0L;
    }

    /**
     * Returns the unset-time sentinel (Long.MIN_VALUE + 1) for live content, for states outside
     * PREPARED..COMPLETED, and when there is no player.
     */
    public long getDuration() {
        synchronized (lock) {
            if (!isInState(4, 5, 6, 7, 8)) {
                MediaLog.w(TAG, "Player state is invalid : " + getStateName());
                return -9223372036854775807L;
            }
        }
        h0_2 player = exoPlayer;
        if (player != null) {
            if (live) {
                return -9223372036854775807L;
            }
            return player.s();
        }
        return -9223372036854775807L;
    }

    public boolean isLooping() {
        return looping;
    }

    /**
     * Built once and cached until the next prepare(). Returns null when there is no player.
     */
    public MetaData getMetaData() {
        com.google.android.exoplayer2.n_2 player = exoPlayer;
        if (player == null) {
            return null;
        }
        if (metaData == null) {
            com.google.android.exoplayer2.source.h0_2 trackGroups = player.n();
            if (trackGroups != null) {
                metaData = MediaMetaData.create(isLive(), getDuration(), trackGroups.a, drmFactory);
                int ridx = 0;
                for (int groupIndex = 0; groupIndex < trackGroups.a; groupIndex++) {
                    com.google.android.exoplayer2.source.g0_2 group = trackGroups.a(groupIndex);
                    if (group != null) {
                        for (int trackIndex = 0; trackIndex < group.a; trackIndex++) {
                            s_2 format = group.a(trackIndex);
                            if (format != null) {
                                if (format.k != null) {
                                    // A mime not starting with "video/" is replaced by each later
                                    // one. Once a video mime is stored, it stays.
                                    if (!metaData.containsKey("mime")) {
                                        metaData.put("mime", format.k);
                                    } else if (!metaData.getString("mime").toLowerCase().startsWith("video/")) {
                                        metaData.put("mime", format.k);
                                    }
                                }
                                // ridx becomes 1 as soon as any format has H set and never goes
                                // back to 0.
                                int flag = format.H ? 1 : 0;
                                if (flag != 0) {
                                    ridx = flag;
                                }
                                metaData.addTrackFormat(format);
                            }
                        }
                    }
                }
                metaData.put("ridx", Integer.valueOf(ridx));
            }
            for (l0_2 renderer : renderers) {
                if (renderer != null && renderer instanceof MediaCodecRenderer) {
                    s_2 format = ((MediaCodecRenderer) renderer).O();
                    metaData.addRendererFormat(format);
                }
            }
            metaData.finish();
            // Falls back to the type recorded by buildMediaSource2 when no track gave one.
            if (!metaData.containsKey("mime")) {
                String type = mimeType;
                if (type != null) {
                    metaData.put("mime", type);
                }
            }
        }
        return metaData;
    }

    public NonSilentResponse getNonSilentResponse() {
        return nonSilentResponse;
    }

    public int getPlaybackSpeed() {
        synchronized (lock) {
            if (exoPlayer == null) {
                throw new IllegalStateException("Player is invalid : " + getStateName());
            }
        }
        return C_2.g(volume);
    }

    public int getTotalAds() {
        ImaAdsLoader loader = adsLoader;
        return loader != null ? loader.getTotalAds() : 0;
    }

    /**
     * A video group yields one entry built from its first format. Other groups yield one entry per
     * track. A single-track group is never marked adaptive.
     */
    public ArrayList<MetaData> getTrackMetaData() {
        com.google.android.exoplayer2.source.h0_2 trackGroups = exoPlayer.n();
        if (trackGroups == null) {
            return null;
        }
        ArrayList<MetaData> list = new ArrayList<>();
        for (int groupIndex = 0; groupIndex < trackGroups.a; groupIndex++) {
            com.google.android.exoplayer2.source.g0_2 group = trackGroups.a(groupIndex);
            if (group != null) {
                long duration = getDuration();
                for (int trackIndex = 0; trackIndex < group.a; trackIndex++) {
                    s_2 format = group.a(trackIndex);
                    if (format != null) {
                        boolean video = isVideoFormat(format);
                        boolean adaptive = true;
                        MetaData data;
                        if (video) {
                            // a video group is reported once as a whole.
                            if (trackIndex > 0) {
                                break;
                            }
                            if (group.a <= 1) {
                                adaptive = false;
                            }
                            data = MediaMetaData.fromFormat(format, duration, adaptive, drmFactory);
                        } else {
                            if (group.a <= 1) {
                                adaptive = false;
                            }
                            data = MediaMetaData.fromFormat(format, duration, adaptive, drmFactory);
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
     * Only in IDLE. Leaving it 0 lets prepare() obtain a session id.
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

    public void setMinBufferMs(int minBufferMs) {
        this.minBufferMs = minBufferMs;
    }

    public void setMaxBufferMs(int maxBufferMs) {
        this.maxBufferMs = maxBufferMs;
    }

    /**
     * Ignored outside PREPARED..COMPLETED. While an ad plays the value is only stored, and
     * CONTENT_RESUME_REQUESTED applies it later. The pitch is always 1.0.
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
        volume = C_2.b(percent);
        if (isPlayingAd()) {
            // applied when the content resumes after the ad.
            adResumePending = true;
            return;
        }
        com.google.android.exoplayer2.upstream.c_2 meter = bandwidthMeter;
        if (meter != null) {
            meter.a(volume);
        }
        exoPlayer.a(new g0_2(volume, 1.0F));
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
     * A negative index, as getRendererIndex returns when no renderer has the type, gives 0.
     */
    public int getTrackGroupCount(int rendererIndex) {
        if (rendererIndex >= 0) {
            return trackController.getTrackGroupCount(rendererIndex);
        }
        return 0;
    }

    /**
     * Selects every track of the first text group, without adaptation. This runs on the first
     * ready state after prepare().
     */
    private void selectAllTextTracks() {
        int rendererIndex = getRendererIndex(3);
        if (getTrackGroupCount(rendererIndex) > 0) {
            s_2[] formats = getTrackGroup(rendererIndex, 0).formats;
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
     * Used below API 21 to obtain a session id. The static-mode track is never played and is kept
     * so the id stays allocated. A track with another id is released and replaced.
     */
    private int obtainAudioSessionId(int sessionId) {
        AudioTrack track = audioTrack;
        if (track != null && track.getAudioSessionId() != sessionId) {
            audioTrack.release();
            audioTrack = null;
        }
        if (audioTrack == null) {
            audioTrack = new AudioTrack(3, 4000, 4, 2, 2, 0, sessionId);
        }
        return audioTrack.getAudioSessionId();
    }

    /**
     * Periodic buffering reports start only for network sources and only when not already running.
     */
    private void setPlayWhenReady(boolean playWhenReady) {
        if (networkSource && playWhenReady && !bufferingHandler.bufferingUpdating) {
            bufferingHandler.bufferingUpdateStart();
        }
        exoPlayer.a(playWhenReady);
    }

    public void setDisableAdsPlayback(boolean disable) {
        ImaAdsLoader loader = adsLoader;
        if (loader != null) {
            loader.setDisableAdsPlayback(disable);
        }
    }

    /**
     * Internal seeks skip the state check and the QoE seek notifications, and are ignored while a
     * user seek is in flight. The seeking and seekAfterAd flags decide which branch
     * onPlaybackStateChanged takes on the next ready state.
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
            manager.getData().notifySeekStart(current);
            manager.getData().notifySeek(current, position);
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
        long duration = exoPlayer.s();
        // For a known duration, the target is clamped to [0, max(0, duration -
        // presentationDelay)]. For example, duration 60000 ms with delay 10000 ms turns 58000 into
        // 50000, and -5 into 0.
        if (duration != -9223372036854775807L) {
            long seekableEnd = duration - presentationDelay;
            position = Math.min(Math.max(0L, position), Math.max(0L, seekableEnd));
        }
        exoPlayer.a(position);
    }

    private void postPlaybackState(int playbackState) {
        postMessage(playbackState, 0, 0);
    }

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
        return audioCodecInfo.toMap();
    }

    public void setSurface(Surface surface) {
        synchronized (lock) {
            if (!isNotInState(10, 9)) {
                throw new IllegalStateException("Player state is invalid : " + getStateName());
            }
        }
        setSurfaceInternal(surface);
    }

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
     * Only in INITIALIZED. The value is kept only if the device reports that system feature, and
     * it reaches the renderers factory at the next prepare().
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

    public void setDisplay(SurfaceHolder holder) {
        synchronized (lock) {
            if (!isNotInState(10, 9)) {
                throw new IllegalStateException("Player state is invalid : " + getStateName());
            }
        }
        if (holder == null) {
            setSurfaceInternal((Surface) null);
        } else {
            setSurfaceInternal(holder.getSurface());
        }
    }

    /**
     * In states where no player exists yet, the volume is neither applied nor stored.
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
        for (l0_2 renderer : renderers) {
            // message 10001 to the audio renderers
            if (renderer.g() == 1) {
                exoPlayer.a(renderer).a(10001).a(pair).k();
            }
        }
    }

    /**
     * Before the player exists, the surface is only stored and prepare() applies it. Otherwise it
     * blocks until each video renderer has taken the message. An interrupt restores the flag and
     * skips the remaining waits, but the field is still updated.
     */
    private void setSurfaceInternal(Surface surface) {
        if (exoPlayer == null) {
            this.surface = surface;
            return;
        }
        ArrayList<i0_2> messages = new ArrayList<>();
        for (l0_2 renderer : renderers) {
            if (renderer.g() == 2) {
                messages.add(exoPlayer.a(renderer).a(1).a(surface).k());
            }
        }
        try {
            for (i0_2 message : messages) {
                message.a();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        this.surface = surface;
    }

    public void setVideoListener(VideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public void setVideoRendererListener(d1.s_2 videoRendererListener) {
        this.videoRendererListener = videoRendererListener;
    }

    public void setAudioListener(com.google.android.exoplayer2.audio.g_2 audioListener) {
        this.audioListener = audioListener;
    }

    public void setCueListener(R0.m_2 cueListener) {
        this.cueListener = cueListener;
    }

    public void setMetadataOutput(z0.e_2 metadataOutput) {
        this.metadataOutput = metadataOutput;
    }

    /**
     * An empty or null URI puts the player into ERROR. A value starting with "http" marks the
     * source as network, which enables buffering messages and reports.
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
     * hasAds is computed only here. The ad tag URL, ad media source factory and ads loader builder
     * must all be set before this call, or ads stay disabled.
     */
    public void setClientAds(MediaClientAds clientAds) {
        this.clientAds = clientAds;
        hasAds = adTagUrl != null && adMediaSourceFactory != null && adsLoaderBuilder != null;
    }

    public void setAdsLoaderBuilder(ImaAdsLoader.Builder builder) {
        adsLoaderBuilder = builder;
    }

    public void setAdTagUrl(String adTagUrl) {
        this.adTagUrl = adTagUrl;
    }

    public void setAdMediaSourceFactory(c1.b_2 adMediaSourceFactory) {
        this.adMediaSourceFactory = adMediaSourceFactory;
    }

    public void setOnAdEventListener(MediaClientAds.OnAdEventListener listener) {
        adEventListener = listener;
    }

    public void setOnAdErrorListener(MediaClientAds.OnAdErrorListener listener) {
        adErrorListener = listener;
    }

    /**
     * Also moves IDLE to INITIALIZED. The "title" and "id" entries are read when the QoE manager
     * is created.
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
     * Sets no URI. eventHandler receives the play and pause events (what 1) and the
     * deferred-prepare message 0.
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
     * plugin session and creates a manager only when the plugin is a NativePluginWrapper. Without
     * one, null is returned.
     */
    public QoEManager getQoEManager() {
        QoEManager manager = qoeManager;
        if (manager != null) {
            return manager;
        }
        Plugin current = plugin;
        if (current != null && current instanceof NativePluginWrapper) {
            NativePlugin nativePlugin = ((NativePluginWrapper) current).getNativePlugin();
            nativePlugin.setEventHandler(playbackHandler);
            nativePlugin.setOnAlertListener(eventListener);
            nativePlugin.setOnPreAlertListener(eventListener);
            nativePlugin.setScriptUpdateRequestListener(eventListener);
            nativePlugin.renewAuthentication();
        }
        openPluginSession();
        // plugin is read again because openPluginSession() may have replaced it.
        Plugin opened = plugin;
        if (opened != null && opened instanceof NativePluginWrapper) {
            qoeManager = new QoEManager(context, opened,
                    QoEManager.BuildInfo.parse("1276e1a17f3a82be15fb2cc76a0a1c435de24a93 Fri, 27 Oct 2023 15:55:09 +0900"),
                    playbackHandler, eventListener, playerOptions);
            Map<String, String> map = requestHeaders;
            if (map != null && (map.containsKey("title") || requestHeaders.containsKey("id"))) {
                qoeManager.setContentInfo(requestHeaders.get("title"), requestHeaders.get("id"));
            }
            QoEData data = qoeManager.getData();
            data.setContentUri(sourceUri);
            ((NativePluginWrapper) plugin).getNativePlugin().registerQoeManager(qoeManager);
            qoeManager.start();
            data.initialize();
            // Every option is copied to QoE. ABR is reported as restricted when ABR_ENABLED is
            // false or when MIN_BANDWIDTH or MAX_BANDWIDTH is present.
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
            qoeMonitor = new QoEMonitor(playbackThread.getLooper(), qoeManager, this);
        }
        if (qoeManager != null) {
            DeviceStatusMonitor monitor = metricsReporter = new DeviceStatusMonitor(context);
            QoEManager created = qoeManager;
            monitor.bind(created, created.getStatusCallback());
            metricsReporter.start(null);
        }
        return qoeManager;
    }

    /**
     * Installs the source and starts loading it.
     */
    public void setMediaSource(r_2 mediaSource) {
        exoPlayer.a(mediaSource);
        exoPlayer.b();
    }

    /**
     * Software PlayReadyAgent storage is used only on API 18+, when enabled and available. If
     * setup fails, this is logged and the factory is returned without a storage path.
     */
    @SuppressLint("NewApi")
    public static IbisMediaDrmFactory createDrmAgent(Context context, PlayerOptions options) {
        IbisMediaDrmFactory factory = new IbisMediaDrmFactory(options);
        if (com.google.android.exoplayer2.util.l0_2.a_4 >= 18 && options.softwarePlayReadyEnabled
                && PlayReadyAgent.isAvailable()) {
            try {
                PlayReadyAgent.getInstance(context);
                factory.setStoragePath(PlayReadyAgent.getDrmStoragePath(context));
            } catch (IllegalStateException | IOException | MediaDrmException e) {
                MediaLog.w(TAG, "Cannot use software PlayReady: " + e);
            }
        }
        return factory;
    }

    public static void provisionDrm(Context context, PlayerConfiguration configuration) throws DeniedByServerException {
        IbisMediaDrmFactory factory = createDrmAgent(context, configuration.getPlayerOptions());
        String origin;
        // An empty DRM_ORIGIN, or one that throws IllegalStateException, falls back to the package
        // name.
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
     * Returns null below API 18. License requests go through the plugin when it provides a DRM
     * callback, and otherwise over HTTP without a transfer listener.
     */
    private com.google.android.exoplayer2.drm.f_2 createDrmSessionManager(IbisMediaDrmFactory factory, String userAgent) {
        if (com.google.android.exoplayer2.util.l0_2.a_4 < 18) {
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
        com.google.android.exoplayer2.drm.o_2 callback = current != null && current.providesDrmCallback()
                ? new PluginDrmCallback(plugin, origin)
                : new IbisHttpDrmCallback(buildHttpDataSourceFactory(userAgent, (y_2) null), origin);
        boolean drmSessionOption = playerOptions.drmSessionOption;
        return new IbisDrmSessionManager(context, factory, callback, null, playbackHandler, eventListener, drmSessionOption);
    }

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
     * Returns the first renderer of the track type, or -1 before renderers exist or when none
     * matches.
     */
    public int getRendererIndex(int trackType) {
        if (renderers != null) {
            for (int i = 0; i < renderers.length; i++) {
                if (renderers[i].g() == trackType) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * A negative index yields an empty group rather than throwing.
     */
    public TrackController.TrackGroupInfo getTrackGroup(int rendererIndex, int groupIndex) {
        if (rendererIndex >= 0) {
            return trackController.getTrackGroup(rendererIndex, groupIndex);
        }
        return new TrackController.TrackGroupInfo(new s_2[0], true);
    }

    private boolean isNotInState(int... states) {
        return !isInState(states);
    }

    /**
     * Each value becomes a one-element list, e.g. {"A":"1"} becomes {"A":["1"]}. A null map gives
     * an empty map.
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
     * The plugin is always wrapped, and only IDLE or INITIALIZED accept it.
     */
    public void setPlugin(NativePlugin plugin) {
        synchronized (lock) {
            if (!isInState(1, 2)) {
                throw new IllegalStateException("Player state is invalid : " + getStateName());
            }
        }
        this.plugin = new NativePluginWrapper(plugin);
    }

    /**
     * null restores defaults. There is no state check, and prepare() reads the options at the time
     * it runs.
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
        if (TextUtils.isEmpty(sourceUri) && playerListener != null) {
            eventHandler.obtainMessage(0, 0, 0, null).sendToTarget();
            prepareDeferred = true;
            looper = Looper.myLooper();
            synchronized (lock) {
                try {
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
     * renderersManager are built on the first call only and reused on later calls. When async is
     * false, the call blocks until the first ready state or an error.
     */
    public void prepare(long position, boolean async) {
        synchronized (lock) {
            if (!isInState(2, 7)) {
                String message = "Player state is invalid : " + getStateName();
                throw new IllegalStateException(message);
            }
            state = 3;
        }
        lastVideoHeight = -1;
        prepareStarted = true;
        // reset the listener which might be abandoned after release().
        h0_2 player = exoPlayer;
        if (player != null) {
            IbisPlayerListener listener = eventListener;
            if (listener != null) {
                player.b(listener);
            }
        }
        int currentGeneration = generation;
        eventListener = new IbisPlayerListener(currentGeneration);
        if (TextUtils.isEmpty(sourceUri)) {
            throw new IllegalStateException();
        }
        // This must come after eventListener is created, because the QoE manager and DRM session
        // manager take it. It may also replace plugin with a JavaPlugin wrapper, and the DRM
        // callback then reads that replacement.
        getQoEManager();
        drmSessionManager = createDrmSessionManager(drmFactory = createDrmAgent(context, playerOptions), userAgent);
        int initialBitrate = playerOptions.initialBitrate;
        // -1 means no initial bitrate was configured, and 800000 is used instead.
        if (initialBitrate == -1) {
            initialBitrate = 800000;
        }
        IbisBandwidthMeter meter = new IbisBandwidthMeter.Builder().setInitialBitrateEstimate(initialBitrate).build();
        bandwidthMeter = meter;
        transferListener = meter;
        boolean disableAACExtension = !playerOptions.aacExtensionEnabled;
        msdk41.a.b_2 adaptiveFactory = new msdk41.a.b_2(com.google.android.exoplayer2.util.g_2.a,
                disableAACExtension, initialBitrate);
        msdk41.h_2.b_2 extRenderersFactory = adaptiveFactory;
        adaptiveFactory.b(meter);
        Plugin current = plugin;
        if (current != null && current.providesTrackSelection()) {
            msdk41.k_2.a pluginFactory = new msdk41.k_2.a(meter, plugin);
            pluginFactory.b(adaptiveFactory);
            extRenderersFactory = pluginFactory;
        }
        // The HDR choice made here only applies to the first prepare(). Later calls keep the first
        // renderersManager.
        if (exoPlayer == null) {
            msdk41.e_2.c_2.a builder = new msdk41.e_2.c_2.a(context);
            boolean enableHDR = playerOptions.hdrEnabled;
            if (enableHDR) {
                builder.I(context, enableHDR);
            } else {
                builder.M();
            }
            renderersManager = new msdk41.e_2(context, builder.K(), extRenderersFactory);
        }
        // 0 means no session id yet. A result of -1 is treated as failure, and the id stays 0, so
        // no renderer message 10 is sent.
        if (audioSessionId == 0) {
            int sessionId;
            if (com.google.android.exoplayer2.util.l0_2.a_4 >= 21) {
                sessionId = C_2.a(context);
            } else {
                sessionId = obtainAudioSessionId(0);
            }
            if (sessionId != -1) {
                audioSessionId = sessionId;
            } else {
                MediaLog.w(TAG, "failed to create an audio session id.");
            }
        }
        if (com.google.android.exoplayer2.util.l0_2.a_4 >= 21 && tunnelingEnabled) {
            boolean enableHDR = playerOptions.hdrEnabled;
            msdk41.e_2.d_2 extTunnelingManager = new msdk41.e_2.d_2(context, enableHDR);
            extTunnelingManager.D(audioSessionId != 0);
            renderersManager.s(extTunnelingManager);
        }
        trackController = new TrackController(renderersManager, extRenderersFactory);
        IbisDataSourceFactory factory = new IbisDataSourceFactory(userAgent, Uri.parse(sourceUri), transferListener,
                minBufferMs, maxBufferMs);
        dataSourceFactory = new com.google.android.exoplayer2.upstream.n_2(context, transferListener, factory);
        componentListener = new IbisComponentListener();
        metaData = null;
        com.google.android.exoplayer2.l_2 defaultRenderersFactory = new com.google.android.exoplayer2.l_2(context)
                .b(0).a(3000L).a(playerOptions);
        l1.a codecConfig = new l1.a();
        codecConfig.a(playerOptions.codecOption);
        o0_2 renderersFactory = defaultRenderersFactory.a(codecConfig).a(audioSessionId).b(hdrContent).a(true)
                .c(playerOptions.rendererOption);
        // Renderers are created once. On later calls, the renderersFactory options built above
        // (codec, renderer, HDR, session id) do not reach the existing renderers.
        if (exoPlayer == null) {
            IbisComponentListener listener = componentListener;
            renderers = renderersFactory.a(playbackHandler, listener, listener, listener, listener);
        }
        for (l0_2 renderer : renderers) {
            if (renderer instanceof MediaCodecRenderer && codecReuseEnabled) {
                ((MediaCodecRenderer) renderer).f0();
            }
        }
        i1.a.b();
        i1.a.c(playerOptions.decoderOption);
        if (mediaSourceBuilder == null) {
            mediaSourceBuilder = new DefaultMediaSourceBuilder(context, sourceUri, headers, sourceBuilderCallback,
                    playbackHandler, plugin);
        }
        PlayerOptions options = playerOptions;
        int maxVideoBitrate = options.maxVideoBitrate;
        int minVideoBitrate = options.minVideoBitrate;
        int maxVideoWidth = options.maxVideoWidth;
        int maxVideoHeight = options.maxVideoHeight;
        AbrConfiguration abrConfig = new AbrConfiguration.Builder()
                .setVideoBitrateRange(minVideoBitrate, maxVideoBitrate)
                .setMaxVideoSize(maxVideoWidth, maxVideoHeight)
                .setTargetBufferBytes(26214400 /* 25 MiB */)
                .build();
        h0_2 currentPlayer = exoPlayer;
        if (currentPlayer == null) {
            com.google.android.exoplayer2.n_2.b_2 exoPlayerBuilder = new com.google.android.exoplayer2.n_2.b_2(context,
                    renderersFactory)
                    .a(false)
                    .b(renderersManager)
                    .b(abrConfig)
                    .a(playerOptions)
                    .a(plugin)
                    .a(qoeManager);
            // A Looper captured by awaitPreparation() becomes the player's looper. Otherwise the
            // builder's default is used.
            Looper playerLooper = looper;
            if (playerLooper != null) {
                exoPlayerBuilder.a(playerLooper);
            }
            exoPlayer = exoPlayerBuilder.a(renderers);
        } else {
            // An existing player is reused and reconfigured with the new renderersManager, ABR,
            // options, plugin and QoE manager instead of being rebuilt.
            currentPlayer.a();
            com.google.android.exoplayer2.n_2 existing = exoPlayer;
            if (existing instanceof com.google.android.exoplayer2.o_2) {
                ((com.google.android.exoplayer2.o_2) existing).a(renderers, renderersManager, abrConfig, playerOptions,
                        plugin, qoeManager);
            }
        }
        int sessionId = audioSessionId;
        if (sessionId != 0) {
            // message 10 carries the audio session id to the audio and video renderers.
            sendRendererMessage(1, 10, Integer.valueOf(sessionId));
            sendRendererMessage(2, 10, Integer.valueOf(audioSessionId));
        }
        exoPlayer.a(eventListener);
        h0_2.d_2 listener = playerListener;
        if (listener != null) {
            exoPlayer.a(listener);
        }
        // Any build still in flight is cancelled before a new one starts, so a stale callback
        // cannot install an old media source.
        mediaSourceBuilder.cancel();
        videoFormat = null;
        setSurfaceInternal(surface);
        updatePlaybackState();
        // The position is converted to microseconds and stored in the shared options. A negative
        // position leaves any earlier start position in place.
        if (position >= 0L) {
            playerOptions.startPositionUs = com.google.android.exoplayer2.util.l0_2.b(position);
        }
        mediaSourceBuilder.buildMediaSource(this, dataSourceFactory);
        // onPlaybackStateChanged or reportError wakes this wait. If those run on the calling
        // thread, the wait cannot end. An interrupt ends the wait without rethrowing.
        synchronized (lock) {
            try {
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

    public void setPlayerListener(h0_2.d_2 playerListener) {
        this.playerListener = playerListener;
    }

    /**
     * Creates the ads loader on the main thread and waits until it is available.
     */
    private ImaAdsLoader getAdsLoader(x.b_2 adsConfiguration) {
        // This is called by the ads media source. It must not be called on the main thread: the
        // runnable posted there could not run while this loop sleeps in 100 ms steps. The loader
        // is built once and then reused.
        adsLoaderCreated = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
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
                                qoeManager.getData().notifyAdError(event.getError().getErrorCodeNumber());
                            }
                        }
                    }).setAdEventListener(new AdEvent.AdEventListener() {
                        public void onAdEvent(AdEvent event) {
                            if (adEventListener != null) {
                                // valueOf throws IllegalArgumentException unless
                                // MediaClientAds.Event has a constant named exactly like every IMA
                                // event type delivered.
                                adEventListener.onAdEvent(MediaClientAds.Event.valueOf(event.getType().toString()));
                            }
                            switch (event.getType()) {
                                case STARTED:
                                    if (qoeManager != null) {
                                        qoeManager.getData().notifyAdStarted(event.getAd().getAdId(), (int) getAdDuration());
                                    }
                                    break;
                                case COMPLETED:
                                    if (qoeManager != null) {
                                        qoeManager.getData().notifyAdCompleted(event.getAd().getAdId(), (int) getAdDuration());
                                    }
                                    break;
                                case SKIPPED:
                                    if (qoeManager != null) {
                                        qoeManager.getData().notifyAdSkipped(event.getAd().getAdId(), (int) getAdDuration());
                                    }
                                    break;
                                case CLICKED:
                                    if (qoeManager != null) {
                                        qoeManager.getData().notifyAdClicked(event.getAd().getAdId(), (int) getAdDuration());
                                    }
                                    break;
                                case CONTENT_RESUME_REQUESTED:
                                    // A speed change made during an ad is applied here. The stored
                                    // value is converted back to a percentage and passed through
                                    // setPlaybackSpeed again.
                                    if (adResumePending) {
                                        adResumePending = false;
                                        setPlaybackSpeed(C_2.g(volume));
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }).build();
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
        });
        while (!adsLoaderCreated) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
                MediaLog.w(TAG, "error while waiting for the ClientSideAdsLoader to be created: " + e);
            }
        }
        return adsLoader;
    }

    private void sendRendererMessage(int targetTrackType, int eventType, @Nullable Object payload) {
        for (l0_2 renderer : renderers) {
            if (renderer.g() == targetTrackType) {
                exoPlayer.a(renderer).a(eventType).a(payload).k();
            }
        }
    }

    /**
     * With false, loads through this factory are not reported to the bandwidth meter set in
     * prepare().
     */
    private com.google.android.exoplayer2.upstream.g_2.a buildDataSourceFactory(String userAgent, boolean useTransferListener) {
        y_2 listener;
        if (useTransferListener) {
            listener = transferListener;
        } else {
            listener = null;
        }
        return new com.google.android.exoplayer2.upstream.n_2(context, listener,
                buildHttpDataSourceFactory(userAgent, listener));
    }

    private com.google.android.exoplayer2.upstream.p_2 buildHttpDataSourceFactory(String userAgent, y_2 listener) {
        return new DefaultHttpDataSource.b_2().a(userAgent).a(listener);
    }

    public void addExternalSource(String uri, String mimeType) {
        addExternalSource(Uri.parse(uri), mimeType, null);
    }

    /**
     * Only IDLE or INITIALIZED. At build time only TTML entries become sources, and others are
     * skipped.
     */
    public void addExternalSource(Uri uri, String mimeType, Map<String, List<String>> headers) {
        if (!isInState(1, 2)) {
            MediaLog.w(TAG, "Player state is invalid : " + getStateName());
            throw new IllegalStateException("Player state is invalid : " + getStateName());
        }
        externalSources.add(new ExternalSourceBundle(uri, mimeType, headers));
    }

    public void checkPlayableState() {
        synchronized (lock) {
            if (!isInState(4, 5, 7, 6, 8)) {
                throw new IllegalStateException("Player state is invalid : " + getStateName());
            }
        }
    }

    public s_2 getRendererFormat(int rendererIndex) {
        l0_2[] current = renderers;
        if (current != null) {
            l0_2 renderer = current[rendererIndex];
            if (renderer instanceof MediaCodecRenderer) {
                return ((MediaCodecRenderer) renderer).O();
            }
        }
        return null;
    }

    /**
     * Track changes are reported to QoE only when tracks are given, but ABR is always reported as
     * restricted.
     */
    public void selectTracks(int rendererIndex, int groupIndex, int[] tracks, boolean adaptive) {
        trackController.applySelection(false, rendererIndex, groupIndex, tracks, adaptive);
        QoEManager manager = qoeManager;
        if (manager != null) {
            if (tracks != null) {
                manager.getData().notifyTrackChange(getCurrentPosition());
            }
            manager.getData().notifyAbrRestricted();
        }
    }

    public void clearTrackSelection(int rendererIndex, int groupIndex) {
        trackController.applySelection(true, rendererIndex, groupIndex, null, false);
    }

    private boolean isVideoFormat(s_2 format) {
        String sampleMimeType = format.l;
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
        callbackHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
    }

    /**
     * Called by the media source builder. The descriptor URI, when given, takes precedence over
     * sourceUri. An empty mime type builds a progressive source and records "application/common".
     */
    public void buildMediaSource2(String mimeType, com.google.android.exoplayer2.util.f_2 descriptorData,
            Plugin.MediaSourceInfo sourceInfo) {
        this.mimeType = mimeType;
        Uri uri = descriptorData != null ? descriptorData.b : Uri.parse(sourceUri);
        x.c_2 itemBuilder = new x.c_2().a(uri);
        if (hasAds) {
            Uri adTagUri = Uri.parse(adTagUrl);
            itemBuilder.a(new x.b_2.a(adTagUri).a());
        }
        x mediaItem;
        r_2 mediaSource;
        if (TextUtils.isEmpty(mimeType)) {
            mediaItem = itemBuilder.a();
            mediaSource = new w_2.b_2(dataSourceFactory, new a1.i_2())
                    .setDrmSessionManagerProvider(item -> drmSessionManager).a(playerOptions).a(mediaItem, headers);
            this.mimeType = "application/common";
        } else {
            switch (mimeType) {
                case "application/vnd.apple.mpegurl": {
                    mediaItem = itemBuilder.c("application/x-mpegURL").a();
                    PlayerOptions options = playerOptions;
                    // A retry count of -1 means 3 retries, and a delay of -1 is passed on as the
                    // unset sentinel.
                    int retryCount = options.loadErrorRetryCount;
                    long retryDelay = options.loadErrorRetryDelayMs;
                    mediaSource = new com.google.android.exoplayer2.source.hls.m_2.b_2(dataSourceFactory)
                            .a(new com.google.android.exoplayer2.source.hls.d_2().a(playerOptions))
                            .setLoadErrorHandlingPolicy(new com.google.android.exoplayer2.upstream.o_2(
                                    retryCount != -1 ? retryCount : 3,
                                    retryDelay == -1L ? -9223372036854775807L : retryDelay))
                            .setDrmSessionManagerProvider(item -> drmSessionManager)
                            .a(playerOptions).a(plugin, qoeManager).a(mediaItem, headers, descriptorData);
                    break;
                }
                case "application/vnd.ms-sstr+xml": {
                    mediaItem = itemBuilder.a();
                    long delay = playerOptions.livePresentationDelayMs;
                    // A live presentation delay of -1 means 10000 ms.
                    long livePresentationDelay = delay == -1L ? 10000L : delay;
                    Q0.e_2.a factory = new Q0.e_2.a(new Q0.a.a_2(dataSourceFactory, plugin),
                            buildDataSourceFactory(userAgent, false));
                    PlayerOptions options = playerOptions;
                    int retryCount = options.loadErrorRetryCount;
                    long retryDelay = options.loadErrorRetryDelayMs;
                    factory.d(new com.google.android.exoplayer2.upstream.o_2(retryCount == -1 ? 3 : retryCount,
                            retryDelay == -1L ? -9223372036854775807L : retryDelay));
                    factory.b(livePresentationDelay);
                    factory.c(item -> drmSessionManager);
                    factory.e(playerOptions);
                    factory.f(plugin, qoeManager);
                    mediaSource = factory.a(mediaItem, headers, descriptorData);
                    break;
                }
                case "application/dash+xml": {
                    mediaItem = itemBuilder.c("application/dash+xml").a();
                    PlayerOptions options = playerOptions;
                    long livePresentationDelay = options.livePresentationDelayMs;
                    int retryCount = playerOptions.loadErrorRetryCount;
                    long retryDelay = playerOptions.loadErrorRetryDelayMs;
                    mediaSource = new DashMediaSource.Factory(
                            new com.google.android.exoplayer2.source.dash.c_2.a(dataSourceFactory, plugin, options),
                            buildDataSourceFactory(userAgent, false))
                            .setLoadErrorHandlingPolicy(new com.google.android.exoplayer2.upstream.o_2(
                                    retryCount != -1 ? retryCount : 3,
                                    retryDelay == -1L ? -9223372036854775807L : retryDelay))
                            .setDrmSessionManagerProvider(item -> drmSessionManager).setPlayerOptions(playerOptions)
                            .setPlugin(plugin, qoeManager)
                            .createMediaSource(mediaItem, headers, descriptorData);
                    break;
                }
                default:
                    mediaItem = itemBuilder.a();
                    mediaSource = new w_2.b_2(dataSourceFactory, new a1.i_2())
                            .setDrmSessionManagerProvider(item -> drmSessionManager).a(playerOptions)
                            .a(mediaItem, headers);
                    break;
            }
        }
        mediaSource.addEventListener(playbackHandler, eventListener);
        if (!externalSources.isEmpty()) {
            ArrayList<r_2> sources = new ArrayList<>(externalSources.size());
            sources.add(mediaSource);
            for (ExternalSourceBundle bundle : externalSources) {
                boolean ttml = "application/ttml+xml".equals(bundle.mimeType);
                r_2 subtitleSource = null;
                if (ttml) {
                    subtitleSource = new e0_2.b_2(dataSourceFactory).a(true).a("ttml")
                            .a(new x.k_2(bundle.uri, bundle.mimeType, null), -9223372036854775807L);
                }
                if (subtitleSource != null) {
                    subtitleSource.addEventListener(playbackHandler, eventListener);
                    sources.add(subtitleSource);
                }
            }
            // A MergingMediaSource is used only when at least one subtitle source was added.
            if (sources.size() > 1) {
                mediaSource = new MergingMediaSource(sources.toArray(new r_2[sources.size()]));
            }
        }
        // Ads wrap the merged source, so subtitles stay attached to the content.
        if (hasAds) {
            mediaSource = new com.google.android.exoplayer2.source.h_2(dataSourceFactory).a(this::getAdsLoader)
                    .a(adMediaSourceFactory).a(mediaItem, mediaSource);
        }
        QoEManager manager = qoeManager;
        if (manager != null) {
            manager.getData().setStreamInfo(sourceInfo.info);
            QoEData.ContainerType containerType;
            // The original argument is used here, so an empty type reports unknown even though
            // "application/common" was recorded.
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
            manager.getData().setContainerType(containerType);
        }
        setMediaSource(mediaSource);
    }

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
        // state 10 is ERROR. Only reset() leaves it, since reset() refuses only END. A thread
        // blocked in prepare() or awaitPreparation() is woken and returns.
        synchronized (lock) {
            state = 10;
            if (awaitingPrepare) {
                MediaLog.d(TAG, "notify the error to the waiting thread");
                lock.notify();
            }
        }
        ExceptionParser.ParseResult result = ExceptionParser.parse(error);
        // An empty source URI keeps the parsed category, what and reason, but always reports extra
        // -3001.
        if (error instanceof MediaServerAds.IllegalContentUriException) {
            result = new ExceptionParser.ParseResult(result.category, result.what, -3001, result.reason);
        }
        MediaLog.e(TAG, "notifying error (" + result.what + ", " + result.extra + ":" + Integer.toHexString(result.extra)
                + " result.reason = " + result.reason + ")", error);
        // Only for extra -2024: when the renderer error is a DRM session error whose cause carries
        // a redirect URL, that URL is kept as the NonSilentResponse.
        if (result.extra == -2024 && error instanceof ExoPlaybackException) {
            Throwable drmError = ((ExoPlaybackException) error).getRendererException();
            if (drmError instanceof DrmSession.DrmSessionException) {
                Throwable drmErrorCause = drmError.getCause();
                if (drmErrorCause instanceof DocomoServerException) {
                    String url = ((DocomoServerException) drmErrorCause).getRedirectUrl();
                    nonSilentResponse = new NonSilentResponse(url);
                }
            }
        }
        // The error is recorded on the QoE manager before releaseSession() stops and releases it.
        QoEManager manager = qoeManager;
        if (manager != null) {
            StringWriter w = new StringWriter();
            error.printStackTrace(new PrintWriter(w));
            manager.getData().notifyError(result.extra, error);
            manager.stop();
        }
        releaseSession();
        postMessage(100, result.what, result.extra, result.reason);
    }

    /**
     * Runs on the playback thread and holds the player weakly, so a queued message does not keep
     * it alive. Once started it reports every 1000 ms, and stopping only clears the flag so the
     * next tick ends the loop.
     */
    public static class BufferingHandler extends Handler {
        static final int PERIODIC_STATUS_UPDATE = 1111;
        private boolean bufferingUpdating = false;
        WeakReference<IbisPlayer> player_ref;

        public BufferingHandler(Looper looper, IbisPlayer player) {
            super(looper);
            player_ref = new WeakReference<IbisPlayer>(player);
        }

        private void bufferingUpdateStart() {
            bufferingUpdating = true;
            sendEmptyMessage(PERIODIC_STATUS_UPDATE);
        }

        private void bufferingUpdateStop() {
            bufferingUpdating = false;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == PERIODIC_STATUS_UPDATE) {
                IbisPlayer player = player_ref.get();
                if (player != null && bufferingUpdating) {
                    player.reportBufferingStatus();
                    // execute again after 1 sec.
                    sendEmptyMessageDelayed(PERIODIC_STATUS_UPDATE, 1000L);
                }
            }
        }
    }

    /**
     * Refreshes QoE position, buffer length and bandwidth every 250 ms, the first time after 10
     * ms. It reschedules even once the references are cleared, and only releaseSession() removes
     * its messages.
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
                    QoEData data = qoe.getData();
                    long currentPosition = player.getCurrentPosition();
                    long bufferLength = player.getBufferedPosition() - currentPosition;
                    // let qoe data not hold negative value.
                    if (bufferLength >= 0L) {
                        data.setBufferLength(bufferLength);
                    }
                    data.setPosition(currentPosition);
                    data.setBandwidth(player.bandwidthMeter.a());
                }
                sendMessageDelayed(obtainMessage(EVENT_REFRESH), 250L);
            }
        }

        void start() {
            sendMessageDelayed(obtainMessage(EVENT_REFRESH), 10L);
        }
    }

    /**
     * The width passed to onVideoSizeChanged already includes the pixel aspect ratio, and
     * onRenderedFirstFrame fires only for the current surface.
     */
    public interface VideoListener {
        void onRenderedFirstFrame();

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    /**
     * Routes builder results to buildMediaSource2 and build failures to reportError.
     */
    private final class MediaSourceBuilderListener implements MediaSourceBuilder.Callback {
        @Override
        public void onMediaSourceBuildDone(String mimeType, com.google.android.exoplayer2.util.f_2 descriptorData,
                Plugin.MediaSourceInfo sourceInfo) {
            buildMediaSource2(mimeType, descriptorData, sourceInfo);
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
        void buildMediaSource(IbisPlayer player, com.google.android.exoplayer2.upstream.g_2.a factory);

        void cancel();

        interface Callback {
            void onMediaSourceBuildDone(String mimeType, com.google.android.exoplayer2.util.f_2 descriptorData,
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
     * One listener is created per prepare() and tagged with the generation at that time. Only
     * onPlaybackStateChanged and onPlayerError drop events from an older generation. Load, DRM and
     * alert callbacks are always handled.
     */
    private class IbisPlayerListener implements h0_2.d_2, com.google.android.exoplayer2.source.s_2,
            DrmEventListener, NativePlugin.OnAlertListener, NativePlugin.OnPreAlertListener,
            NativePlugin.ScriptUpdateRequestListener, QoEManager.QoEErrorListener {

        private final int generation;

        public IbisPlayerListener(int generation) {
            this.generation = generation;
        }

        /**
         * Swaps 1 and 2, keeps 3, and maps anything else to 0.
         */
        private int convertTrackTypeToMediaTrackType(int exoTrackType) {
            switch (exoTrackType) {
                case 1:
                    return 2;
                case 2:
                    return 1;
                case 3:
                    return 3;
                default:
                    return 0;
            }
        }

        /**
         * The bitrate part uses integer division by 1024, e.g. 2048000 gives "2000K(2048000)".
         * Channel count 1 is mono, 2 is stereo, and 6 is "6ch".
         */
        private String formatToString(s_2 format) {
            if (format == null) {
                return "no-format";
            }
            String videoResolution = "";
            if (format.q != -1 && format.r != -1) {
                videoResolution = " [" + format.q + "x" + format.r + ", " + format.s + "]";
            }
            String audioQuality = "";
            if (format.y != -1 && format.z != -1) {
                String ch;
                if (format.y == 1) {
                    ch = "mono";
                } else if (format.y == 2) {
                    ch = "stereo";
                } else {
                    ch = format.y + "ch";
                }
                audioQuality = " [" + ch + ", " + format.z + "Hz]";
            }
            String lang = format.c == null ? "undef" : format.c;
            return format.h / 1024 + "K(" + format.h + ") " + format.k + ", " + format.l + " lang=" + lang
                    + videoResolution + audioQuality;
        }

        private String nameForDataType(int dataType) {
            switch (dataType) {
                case 0:
                    return "unknown";
                case 1:
                    return "media";
                case 2:
                    return "mediaInit";
                case 3:
                    return "drm";
                case 4:
                    return "manifest";
                default:
                    // Values of 10000 and above are named custom_, and other unknown values
                    // undef_.
                    if (dataType >= 10000) {
                        return "custom_" + dataType;
                    } else {
                        return "undef_" + dataType;
                    }
            }
        }

        private String nameForTrackSelectionReason(int reason) {
            switch (reason) {
                case 0:
                    return "unknown";
                case 1:
                    return "initial";
                case 2:
                    return "manual";
                case 3:
                    return "adaptive";
                case 4:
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
                case -1:
                    return "unknown";
                case 0:
                    return "default";
                case 1:
                    return "audio";
                case 2:
                    return "video";
                case 3:
                    return "text";
                case 5:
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
            postMessageObject(300, message);
        }

        @Override
        public void onDownstreamFormatChanged(int windowIndex, @Nullable r_2.b_2 mediaPeriodId,
                com.google.android.exoplayer2.source.o_2 mediaLoadData) {
        }

        @Override
        public void onDrmKeyRequest(byte[] keyRequest) {
            if (qoeManager != null) {
                qoeManager.getData().setDrmKeyRequest(keyRequest);
            }
        }

        @Override
        public void onDrmKeysLoadStarted(UUID uuid) {
            QoEManager qoe = qoeManager;
            if (qoe != null) {
                qoe.getData().notifyDrmStart();
            }
        }

        @Override
        public void onDrmKeysLoaded(UUID uuid, com.google.android.exoplayer2.drm.f_2.c_2 info) {
            Map<String, Object> extra = new HashMap<String, Object>();
            // license-error is null on success. On failure the same keys go through message 202.
            extra.put("license-error", null);
            extra.put("license-info", info);
            postMessage(202, 0, 0, extra);
            QoEManager qoe = qoeManager;
            if (qoe != null) {
                qoe.getData().notifyDrmLoaded(uuid, info.d, info.e);
                qoe.getData().setLicenseInfo(info.c);
            }
        }

        @Override
        public void onDrmSessionManagerError(Exception e, com.google.android.exoplayer2.drm.f_2.c_2 info,
                boolean notClosed) {
            // Only errors reported with notClosed are posted. The parsed reason is used when
            // present, otherwise the exception itself.
            if (notClosed) {
                ExceptionParser.ParseResult result = ExceptionParser.parse(e);
                Map<String, Object> extra = new HashMap<String, Object>();
                Throwable reason = result.reason;
                extra.put("license-error", reason != null ? reason : e);
                extra.put("license-info", info);
                postMessage(202, result.what, result.extra, extra);
                QoEManager qoe = qoeManager;
                if (qoe != null && info != null) {
                    qoe.getData().setLicenseInfo(info.c);
                }
            }
        }

        @Override
        public void onExceedingBuffer(int size) {
            postMessage(200, 100107, size);
        }

        @Override
        public void onLoadCanceled(int windowIndex, @Nullable r_2.b_2 mediaPeriodId,
                com.google.android.exoplayer2.source.l_2 loadEventInfo,
                com.google.android.exoplayer2.source.o_2 mediaLoadData) {
            try {
                MediaLog.d(TAG, String.format(Locale.US, "chunk load canceled: w=%d %s %s/%s/%s @[%s~%s] %.3f format:%s",
                        windowIndex,
                        (mediaPeriodId != null ? String.format(Locale.US, "(p=%d seq=%s)", mediaPeriodId.a.hashCode(),
                                Q.j.n(mediaPeriodId.d)) : null),
                        nameForDataType(mediaLoadData.a),
                        nameForTrackType(mediaLoadData.b),
                        nameForTrackSelectionReason(mediaLoadData.d),
                        Q.j.d(mediaLoadData.f), Q.j.d(mediaLoadData.g),
                        loadEventInfo.e / 1000.0,
                        formatToString(mediaLoadData.c)));
            } catch (Exception e) {
                MediaLog.w(TAG, "error in printing a log: " + e);
            }
        }

        @Override
        public void onLoadCompleted(int windowIndex, @Nullable r_2.b_2 mediaPeriodId,
                com.google.android.exoplayer2.source.l_2 loadEventInfo,
                com.google.android.exoplayer2.source.o_2 mediaLoadData) {
            try {
                // r is the chunk's achieved bitrate over its declared bitrate. For example, 500000
                // bytes covering 2000 ms of media gives 500000*8000/2000 = 2000000 bps, and
                // against 2500000 declared that is 80%. A zero media span is treated as 1 ms.
                double chunkRate = -1.0;
                if (mediaLoadData.c != null
                        && mediaLoadData.c.h != -1 && mediaLoadData.c.h != 0
                        && mediaLoadData.f != -9223372036854775807L && mediaLoadData.g != -9223372036854775807L) {
                    long sec = mediaLoadData.g - mediaLoadData.f;
                    if (sec == 0L) {
                        sec = 1L;
                    }
                    long bps = (loadEventInfo.g * 8000L) / sec;
                    chunkRate = ((double) bps) / mediaLoadData.c.h;
                }
                // The Kbps figure is bits per millisecond: 500000 bytes in 999 ms gives
                // 4000000/(999+1) = 4000. The +1 avoids dividing by zero.
                MediaLog.d(TAG, String.format(Locale.US,
                        "chunk load end: w=%d %s %s/%s/%s @[%s~%s] %.3f %dB/%dms(%dKbps) r=%s format:%s",
                        windowIndex,
                        (mediaPeriodId != null ? String.format(Locale.US, "(p=%d seq=%s)", mediaPeriodId.a.hashCode(),
                                Q.j.n(mediaPeriodId.d)) : null),
                        nameForDataType(mediaLoadData.a),
                        nameForTrackType(mediaLoadData.b),
                        nameForTrackSelectionReason(mediaLoadData.d),
                        Q.j.d(mediaLoadData.f), Q.j.d(mediaLoadData.g),
                        loadEventInfo.e / 1000.0,
                        loadEventInfo.g,
                        loadEventInfo.f,
                        (loadEventInfo.g * 8L) / (loadEventInfo.f + 1L),
                        chunkRate < 0.0 ? "n/a" : (int) (chunkRate * 100.0) + "%",
                        formatToString(mediaLoadData.c)));
                LoadPerformanceInformation info = new LoadPerformanceInformation(
                        mediaPeriodId != null ? mediaPeriodId.a.hashCode() : -1L,
                        mediaPeriodId != null ? Q.j.n(mediaPeriodId.d) : "",
                        mediaLoadData.f, mediaLoadData.g,
                        loadEventInfo.g, loadEventInfo.f);
                // This message is skipped if formatting the log line above throws, because both
                // share one try block.
                postMessage(200, 100109, convertTrackTypeToMediaTrackType(mediaLoadData.b), info);
            } catch (Exception e) {
                MediaLog.w(TAG, "error in printing a log: " + e);
            }
        }

        @Override
        public void onLoadError(int windowIndex, @Nullable r_2.b_2 mediaPeriodId,
                com.google.android.exoplayer2.source.l_2 loadEventInfo,
                com.google.android.exoplayer2.source.o_2 mediaLoadData, IOException error, boolean wasCanceled) {
            // Load errors are only logged and counted here. Errors that end playback arrive
            // through onPlayerError.
            QoEManager qoe = qoeManager;
            if (qoe != null) {
                qoe.getData().notifyLoadError();
            }
            ExceptionParser.ParseResult result = ExceptionParser.parse(error);
            List<String> errors = new ArrayList<>();
            Throwable e = error;
            while (e != null) {
                errors.add(e.getClass().getName());
                e = e.getCause();
            }
            try {
                MediaLog.d(TAG, String.format(Locale.US,
                        "chunk load err (%d, %d): w=%d %s %s/%s/%s @[%s~%s] %.3f format:%s canceled=%b %s",
                        result.what, result.extra,
                        windowIndex,
                        (mediaPeriodId != null ? String.format(Locale.US, "(p=%d seq=%s)", mediaPeriodId.a.hashCode(),
                                Q.j.n(mediaPeriodId.d)) : null),
                        nameForDataType(mediaLoadData.a),
                        nameForTrackType(mediaLoadData.b),
                        nameForTrackSelectionReason(mediaLoadData.d),
                        Q.j.d(mediaLoadData.f), Q.j.d(mediaLoadData.g),
                        loadEventInfo.e / 1000.0,
                        formatToString(mediaLoadData.c),
                        wasCanceled,
                        errors.toString()));
            } catch (Exception ee) {
                MediaLog.w(TAG, "error in printing a log: " + ee);
            }
        }

        @Override
        public void onLoadStarted(int windowIndex, @Nullable r_2.b_2 mediaPeriodId,
                com.google.android.exoplayer2.source.l_2 loadEventInfo,
                com.google.android.exoplayer2.source.o_2 mediaLoadData) {
            int trackType = mediaLoadData.b;
            s_2 trackFormat = mediaLoadData.c;
            QoEManager q = qoeManager;
            // Bitrate is reported to QoE only for media chunks (data type 1) of default or video
            // tracks with a known bitrate.
            if (q != null && (trackType == 0 || trackType == 2) && mediaLoadData.a == 1 && trackFormat != null
                    && trackFormat.h != -1) {
                q.getData().notifyBitrate(mediaLoadData.f, trackFormat.h);
            }
            try {
                MediaLog.d(TAG, String.format(Locale.US, "chunk load start: w=%d %s %s/%s/%s @[%s~%s] %.3f format:%s",
                        windowIndex,
                        (mediaPeriodId != null ? String.format(Locale.US, "(p=%d seq=%s)", mediaPeriodId.a.hashCode(),
                                Q.j.n(mediaPeriodId.d)) : null),
                        nameForDataType(mediaLoadData.a),
                        nameForTrackType(mediaLoadData.b),
                        nameForTrackSelectionReason(mediaLoadData.d),
                        Q.j.d(mediaLoadData.f), Q.j.d(mediaLoadData.g),
                        loadEventInfo.e / 1000.0,
                        formatToString(mediaLoadData.c)));
            } catch (Exception e) {
                MediaLog.w(TAG, "error in printing a log: " + e);
            }
        }

        /**
         * stateChanged must be computed before updatePlaybackState(), which overwrites
         * lastPlaybackState. With no callbackHandler none of the branches below run, including the
         * move to PREPARED, so a blocking prepare() would never be woken.
         */
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            if (IbisPlayer.this.generation != generation) {
                return;
            }
            boolean stateChanged = lastPlaybackState != playbackState;
            updatePlaybackState();
            if (seekAfterAd) {
                seekAfterAd = false;
            }
            if (stateChanged && callbackHandler != null) {
                QoEManager qoe = qoeManager;
                if (playbackState == 2) {
                    if (prepared && networkSource) {
                        postMessage(200, 701, 0);
                        if (qoe != null) {
                            qoe.getData().notifyBufferingStart();
                        }
                    }
                } else if (playbackState == 3) {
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
                            int oldState = state;
                            state = 4;
                        }
                        selectAllTextTracks();
                        postPlaybackState(1);
                        if (qoe != null) {
                            long duration = getDuration();
                            if (duration != -9223372036854775807L) {
                                qoe.getData().setDuration(duration);
                            }
                            qoe.getData().notifyPrepared();
                            // Playback-started is reported here only when no video decoder has
                            // been named or there is no surface. Otherwise onRenderedFirstFrame
                            // reports it.
                            if (!videoCodecInfo.toMap().containsKey("CODEC_NAME") || surface == null) {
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
                            qoe.getData().notifyBufferingEnd();
                        }
                    }
                } else if (playbackState == 4) {
                    playbackEnded = true;
                    // When looping, an internal seek to 0 restarts playback and the state stays as
                    // it was. Otherwise the player becomes COMPLETED, and start() later seeks back
                    // to 0 because playbackEnded is set.
                    if (looping) {
                        seekTo(0L, true);
                        playbackEnded = false;
                        exoPlayer.a(true);
                    } else {
                        if (seeking) {
                            onSeekComplete();
                        }
                        // fire the completion event and stop the buffering monitor.
                        bufferingHandler.bufferingUpdateStop();
                        exoPlayer.a(false);
                        synchronized (lock) {
                            state = 8;
                        }
                        if (qoe != null) {
                            qoe.getData().notifyCompleted();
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

        @Override
        public void onPresentationHint(int windowIndex, @Nullable r_2.b_2 mediaPeriodId, long delayMs) {
            MediaLog.d(TAG, "presentation delay " + delayMs);
            presentationDelay = delayMs;
        }

        @Override
        public void onQoEError(Exception error) {
        }

        @Override
        public void onScriptUpdateRequest(NativePlugin.PluginUpdateInfo info) {
            if (plugin != null) {
                plugin.updateScript(info);
            }
        }

        @Override
        public void onTimelineChanged(t0_2 timeline, int reason) {
            Object manifest = getManifest();
            if (manifest != null) {
                boolean isLive = false;
                // Live detection per manifest type: DASH and SmoothStreaming use the manifest's
                // own flag, and HLS counts as live when the playlist flag o is false. An unknown
                // manifest type counts as not live. A null manifest leaves live unchanged.
                if (manifest instanceof N0.c_2) {
                    // Dynamic MPEG DASH contents
                    isLive = ((N0.c_2) manifest).d;
                } else if (manifest instanceof com.google.android.exoplayer2.source.smoothstreaming.manifest.a) {
                    isLive = ((com.google.android.exoplayer2.source.smoothstreaming.manifest.a) manifest).d;
                } else if (manifest instanceof com.google.android.exoplayer2.source.hls.playlist.c_2) {
                    // HLS
                    isLive = !(((com.google.android.exoplayer2.source.hls.playlist.c_2) manifest).o);
                } else if (manifest instanceof com.google.android.exoplayer2.source.hls.i_2) {
                    com.google.android.exoplayer2.source.hls.playlist.c_2 media =
                            ((com.google.android.exoplayer2.source.hls.i_2) manifest).c;
                    if (media != null) {
                        isLive = !media.o;
                    }
                } else {
                    isLive = false;
                }
                live = isLive;
            }
            // The live window offset is set once per reset(), not per prepare(), from the last
            // period of the first non-empty live timeline.
            if (!timeline.isEmpty() && !timelineInitialized && live) {
                timelineInitialized = true;
                if (timeline.getPeriodCount() > 0) {
                    t0_2.b_2 period = timeline.getPeriod(timeline.getPeriodCount() - 1, new t0_2.b_2());
                    windowOffset = -period.e();
                    lastPeriodOffset = period.e;
                }
            }
        }

        @Override
        public void onUpstreamDiscarded(int windowIndex, @Nullable r_2.b_2 mediaPeriodId,
                com.google.android.exoplayer2.source.o_2 mediaLoadData) {
            MediaLog.d(TAG, "upstream discarded: " + nameForTrackType(mediaLoadData.b) + ", "
                    + Q.j.d(mediaLoadData.f) + "~" + Q.j.d(mediaLoadData.g));
        }
    }

    /**
     * Receives renderer callbacks for the current player and forwards them to the optional app
     * listeners, the codec info and QoE.
     */
    private final class IbisComponentListener implements d1.s_2, com.google.android.exoplayer2.audio.g_2, R0.m_2,
            z0.e_2 {

        /**
         * These key ids are shared by audio and video, so an id already reported for one track
         * type is not posted again for the other. At most 9 are kept, and the oldest is dropped
         * first.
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
        public void onAudioDisabled(F0.f_2 counters) {
            if (audioListener != null) {
                audioListener.onAudioDisabled(counters);
            }
            audioFormat = null;
            audioCounters = null;
        }

        @Override
        public void onAudioEnabled(F0.f_2 counters) {
            audioCounters = counters;
            if (audioListener != null) {
                audioListener.onAudioEnabled(counters);
            }
        }

        @Override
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

        @Override
        public void onAudioTrackMode(boolean tunneling, boolean offload) {
            audioCodecInfo.setTrackMode(tunneling, offload);
        }

        @Override
        public void onAudioUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
            if (audioListener != null) {
                audioListener.onAudioUnderrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
            }
        }

        @Override
        public void onConsecutivelyDroppedFrames(long count, long[] times) {
            QoEManager qoe = qoeManager;
            if (qoe != null) {
                qoe.getData().notifyConsecutiveDrops((int) (System.currentTimeMillis() / 1000L), count, times);
            }
            postMessage(200, 100106, times.length);
        }

        @Override
        public void onCues(List<R0.a> cues) {
        }

        @Override
        public void onDroppedFrames(int count, long elapsedMs) {
            if (videoRendererListener != null) {
                videoRendererListener.onDroppedFrames(count, elapsedMs);
            }
        }

        @Override
        public void onMetadata(z0.a metadata) {
            if (metadataOutput != null) {
                metadataOutput.onMetadata(metadata);
            }
        }

        @Override
        public void onRenderedFirstFrame(Object output, long renderTimeMs) {
            QoEManager qoe = qoeManager;
            if (qoe != null) {
                qoe.getData().notifyFirstFrame();
                qoe.reportPlaybackStarted();
            }
            // The app listener hears only about frames rendered to the surface currently set, not
            // to one that was replaced.
            if (videoListener != null && surface == (Surface) output) {
                videoListener.onRenderedFirstFrame();
            }
            if (videoRendererListener != null) {
                videoRendererListener.onRenderedFirstFrame(output, renderTimeMs);
            }
        }

        @Override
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

        @Override
        public void onVideoDecodingTimes(long videoProcessingMs, int filteredInCheck, long interval) {
            QoEManager qoe = qoeManager;
            if (qoe != null) {
                qoe.getData().notifyDecodingTimes(videoProcessingMs, filteredInCheck, interval);
            }
        }

        @Override
        public void onVideoDisabled(F0.f_2 counters) {
            if (videoRendererListener != null) {
                videoRendererListener.onVideoDisabled(counters);
            }
            videoFormat = null;
            videoCounters = null;
        }

        @Override
        public void onVideoEnabled(F0.f_2 counters) {
            videoCounters = counters;
            if (videoRendererListener != null) {
                videoRendererListener.onVideoEnabled(counters);
            }
        }

        @Override
        public void onVideoFrameProcessingOffset(long totalProcessingOffsetUs, int frameCount) {
        }

        @Override
        public void onVideoInputFormatChanged(s_2 format) {
            videoFormat = format;
            // 100104 is posted whenever format.h changes to a new positive value. prepare() resets
            // lastVideoHeight to -1, so the first value of each session is always posted.
            if (format.h > 0 && lastVideoHeight != format.h) {
                lastVideoHeight = format.h;
                postMessage(200, 100104, lastVideoHeight);
            }
            videoCodecInfo.setFormat(format);
            if (videoRendererListener != null) {
                videoRendererListener.onVideoInputFormatChanged(format);
            }
        }

        @Override
        public void onVideoLag(int by) {
            postMessage(200, 700, by);
        }

        @Override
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

        @Override
        public void onVideoRenderingStart() {
            postMessage(200, 3, 0);
        }

        @Override
        public void onVideoSizeChanged(t_2 videoSize) {
            int width = videoSize.b;
            float pixelWidthHeightRatio = videoSize.e;
            // The width is scaled by the pixel aspect ratio and the height is kept. For example,
            // 720 with ratio 1.5 becomes 1080. A ratio of 0 or less leaves the width as decoded.
            if (pixelWidthHeightRatio > 0.0F) {
                width = (int) (width * pixelWidthHeightRatio);
            }
            videoWidth = width;
            int height = videoSize.c;
            videoHeight = height;
            postMessage(5, width, height);
            QoEManager qoe = qoeManager;
            if (qoe != null) {
                qoe.getData().setVideoSize(width, height);
            }
            VideoListener listener = videoListener;
            int unappliedRotationDegrees = videoSize.d;
            if (listener != null) {
                videoListener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
            }
            // The forwarded size already contains the scaled width but still carries the original
            // ratio.
            if (videoRendererListener != null) {
                t_2 adjustedSize = new t_2(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
                videoRendererListener.onVideoSizeChanged(adjustedSize);
            }
        }

        @Override
        public void onAudioInputFormatChanged(s_2 format, @Nullable F0.h_2 decoderReuseEvaluation) {
            audioFormat = format;
            audioCodecInfo.setFormat(format);
            if (audioListener != null) {
                audioListener.onAudioInputFormatChanged(format, decoderReuseEvaluation);
            }
        }

        @Override
        public void onCues(R0.c_2 cues) {
            if (cueListener != null) {
                cueListener.onCues(cues);
            }
        }

        @Override
        public void onVideoInputFormatChanged(s_2 format, @Nullable F0.h_2 decoderReuseEvaluation) {
            videoFormat = format;
            if (format.h > 0 && lastVideoHeight != format.h) {
                lastVideoHeight = format.h;
                postMessage(200, 100104, lastVideoHeight);
            }
            videoCodecInfo.setFormat(format);
            if (videoRendererListener != null) {
                videoRendererListener.onVideoInputFormatChanged(format, decoderReuseEvaluation);
            }
        }
    }

    /**
     * Headers are wrapped unmodifiable, and null becomes an empty map.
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
     * Posted with what=300, the same code onAlert uses for a plain string, so receivers tell them
     * apart by the object's type.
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
