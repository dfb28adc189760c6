/*
 * Wraps one ini.dcm MediaPlayer and its JsPlugin behind PlayerContracts, and traces most calls
 * with FAManager entry and return logs. Callers register PlayerContracts listeners. Each setter
 * stores the listener and installs a matching fixed inner listener on the player or plugin. When
 * an event fires, that inner listener casts the stored listener to PlayerPresenter and forwards
 * the event. Plugin preparation runs through preparePlugin, and on success it attaches the plugin
 * to the player before the presenter is asked to continue. Playback calls such as setDataSource,
 * prepareAsync, start and seekTo pass straight to the player, and release clears the preparation
 * listener before releasing it.
 */
package com.ixvano.android.danimestb.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.fa.FAManager;

import app.http.SessionStore;
import app.ui.support.CookieHelper;
import app.ui.support.UserAgentProvider;
import app.config.StringResources;

import ini.dcm.mediaplayer.MediaPlayer;
import ini.dcm.mediaplayer.PlayerConfiguration;
import ini.dcm.mediaplayer.plugin.JsPlugin;
import ini.dcm.mediaplayer.plugin.NativePlugin;
import ini.dcm.mediaplayer.plugin.PluginException;

import java.util.Map;

/**
 * プレイヤーへの命令を受け取り、{@link MediaPlayer}のAPIを呼び出すラッパークラス。
 *
 */
public final class MediaPlayerWrapper implements PlayerContracts {
    /**
     * Created once in the constructor and never reassigned, so every null check below sees this
     * same instance.
     */
    private final MediaPlayer mediaPlayer;
    /**
     * Attached to mediaPlayer only after plugin preparation succeeds; its configuration entries
     * are filled in by the constructor.
     */
    private final JsPlugin jsPlugin;
    private final FAManager faManager = MyApplication.getInstance().getFaManager();
    /**
     * Set by preparePlugin and cleared by release, so a preparation result that arrives after
     * release is not forwarded.
     */
    private PlayerContracts.PluginPrepareListener prepareCallback;
    /**
     * Each callback field is stored only by its setter, and only when the listener is non-null. It
     * is cast to PlayerPresenter when its event fires, so any listener registered must be a
     * PlayerPresenter or that event throws ClassCastException.
     */
    private PlayerContracts.PreparedListener preparedCallback;
    private PlayerContracts.VideoSizeListener videoSizeCallback;
    private PlayerContracts.BufferingListener bufferingCallback;
    private PlayerContracts.CompletionListener completionCallback;
    private PlayerContracts.ErrorListener errorCallback;
    private PlayerContracts.InfoListener infoCallback;
    private PlayerContracts.PluginErrorListener pluginErrorCallback;
    private PlayerContracts.SeekCompleteListener seekCompleteCallback;
    /**
     * Name passed to jsPlugin.prepare; it is read from string resources in the constructor.
     */
    private final String pluginName;
    /** プラグインの準備完了を受信した際に実行されるリスナー。*/
    private final NativePlugin.PreparationListener nativePreparationListener = new NativePlugin.PreparationListener() {
        @Override
        public final void onPrepared(final String pName, final boolean result) {

            // Null before preparePlugin and after release; in either case the preparation result
            // is dropped.
            if (prepareCallback != null) {
                // Attaching the plugin and notifying the presenter share one try block, so a
                // failure in either step reaches the presenter as a source error instead of
                // propagating out of this callback.
                try {
                    mediaPlayer.setNativePlugin(jsPlugin);
                    ((PlayerPresenter) prepareCallback).onPrepareRequested();
                }
                catch (Exception e) {
                    ((PlayerPresenter) prepareCallback).onSourceError(e);
                }
            }
        }

        @Override
        public final void onPreparationError(final Exception ex) {

            // Same null guard as onPrepared, so errors that arrive before preparePlugin or after
            // release are ignored.
            if (prepareCallback != null) {
                ((PlayerPresenter) prepareCallback).onSourceError(ex);
            }
        }
    };
    /** 準備完了時に実行されるリスナー。*/
    private final MediaPlayer.OnPreparedListener mediaPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public final void onPrepared(final MediaPlayer mp) {

            faManager.logMessage("onPrepared(" + mp + ")");
            ((PlayerPresenter) preparedCallback).onPrepared();
        }
    };
    /** ビデオサイズが変化した際に実行されるリスナー。*/
    private final MediaPlayer.OnVideoSizeChangedListener mediaVideoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public final void onVideoSizeChanged(final MediaPlayer mp, final int width, final int height) {

            faManager.logMessage("onVideoSizeChanged(" + mp + ", " + width + ", " + height + ")");
            ((PlayerPresenter) videoSizeCallback).setVideoSize(width, height);
        }
    };
    /** 再生完了時に実行されるリスナー。*/
    private final MediaPlayer.OnCompletionListener mediaCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public final void onCompletion(final MediaPlayer mp) {

            faManager.logMessage("onCompletion(" + mp + ")");
            ((PlayerPresenter) completionCallback).onPlaybackCompleted();
        }
    };
    /** プラグインエラーが発生した際に実行されるリスナー。*/
    private final NativePlugin.OnErrorListener pluginErrorListener = new NativePlugin.OnErrorListener() {
        @Override
        public final void onError(final PluginException ex) {

            ex.getMessage();
        }
    };
    /** プレイヤーエラーが発生した際に実行されるリスナー。*/
    private final MediaPlayer.OnErrorListener mediaErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public final boolean onError(final MediaPlayer mp, final int what, final int extra, final Throwable cause) {

            // The cause is forwarded to the presenter but is not written to the log; the player
            // gets true back in every case.
            faManager.logMessage("onError(" + mp + ", " + what + ", " + extra + ")");
            ((PlayerPresenter) errorCallback).onPlayerError(mp, what, extra, cause);
            return true;
        }
    };
    /** バッファリング状態が更新された際に実行されるリスナー。*/
    private final MediaPlayer.OnBufferingUpdateListener mediaBufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        // Buffer percentages go to the presenter without logging, unlike the other player events.
        @Override
        public final void onBufferingUpdate(final MediaPlayer mp, final int percent) {

            ((PlayerPresenter) bufferingCallback).setBufferPercent(percent);
        }
    };
    /** シーク完了時に実行されるリスナー。*/
    private final MediaPlayer.OnSeekCompleteListener mediaSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public final void onSeekComplete(final MediaPlayer mp) {

            faManager.logMessage("onSeekComplete(" + mp + ")");
            ((PlayerPresenter) seekCompleteCallback).onSeekFinished();
        }
    };
    /** インフォメーションを受信した際に実行されるリスナー。*/
    private final MediaPlayer.OnInfoListener mediaInfoListener = new MediaPlayer.OnInfoListener() {
        // Each overload has its own filter, so each tracks its own last logged pair independently.
        private final InfoFilter firstFilter = new InfoFilter();
        private final InfoFilter secondFilter = new InfoFilter();

        @Override
        public final boolean onInfo(final MediaPlayer mp, final int what, final int extra) {

            // The filter only limits logging. onRenderStart is called only for the first rendered
            // video frame.
            if (firstFilter.accept(what, extra)) {
                faManager.logMessage("onInfo(" + mp + ", " + what + ", " + extra + ")");
            }
            // From this overload only the rendering-start code reaches the presenter, whereas the
            // four-argument overload forwards every code to onInfo.
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                ((PlayerPresenter) infoCallback).onRenderStart();
            }
            return false;
        }

        @Override
        public final boolean onInfo(final MediaPlayer mp, final int what, final int extra, final Object object) {

            if (secondFilter.accept(what, extra)) {
                faManager.logMessage("onInfo(" + mp + ", " + what + ", " + extra + ", " + object + ")");
            }
            ((PlayerPresenter) infoCallback).onInfo(what, extra);
            return false;
        }

        /** what が 100107 で前回と同じ内容の場合はログ出力を抑止する。*/
        final class InfoFilter {
            private int lastExtra;
            private int lastWhat;

            /**
             * Returns true when the pair should be logged. Any code other than buffer overflow is
             * accepted and becomes the new last pair. A buffer-overflow pair is accepted only when
             * it differs from the last pair. E.g. after overflow with extra 1 is logged, a repeat
             * overflow/1 is skipped and overflow/2 is logged. Overflow/1 arriving after some other
             * code is logged again, because that code replaced the last pair.
             */
            final boolean accept(final int what, final int extra) {

                if (what != MediaPlayer.MEDIA_INFO_VIDEO_BUFFER_OVERFLOW) {
                    lastExtra = extra;
                    lastWhat = what;
                    return true;
                }

                if (what != lastWhat || extra != lastExtra) {
                    lastExtra = extra;
                    lastWhat = what;
                    return true;
                }
                return false;
            }
        }
    };

    /**
     * コンストラクタ。
     *
     * @param context プレイヤーの属する{@link Context}
     */
    public MediaPlayerWrapper(final Context context) {

        // Player creation is bracketed by entry and return logs, so the log records the new
        // instance's string form.
        faManager.logEntry("MediaPlayer");
        mediaPlayer = new MediaPlayer();
        faManager.logReturnWith("MediaPlayer", mediaPlayer.toString());
        // Resource lookup for the plugin name later used by preparePlugin.
        pluginName = StringResources.getString(2131362269);
        jsPlugin = new JsPlugin(context);
        // Configuration is filled before any prepare call. It sets the app name from the package
        // name, the app version from UserAgentProvider, and the user id from a SessionStore built
        // over the streaming site's cookie.
        final NativePlugin.Configuration config = jsPlugin.getConfiguration();
        config.set(PluginConfigKey.APP_NAME.toString(), context.getPackageName());
        config.set(PluginConfigKey.APP_VERSION.toString(), UserAgentProvider.getAppVersionName(context));
        config.set(PluginConfigKey.USER_INFO.toString(), new SessionStore(CookieHelper.getCookie("https://streaming.example")).getUserId());
    }

    /**
     * Listener setters share one pattern. A null listener is ignored and leaves any earlier one in
     * place. Otherwise the new listener replaces the stored callback and the fixed inner listener
     * is installed again on the player.
     */
    public final void setOnCompletionListener(final PlayerContracts.CompletionListener f) {

        if (mediaPlayer != null && f != null) {
            completionCallback = f;
            faManager.logEntryWith("setOnCompletionListener", "listener: " + f);
            mediaPlayer.setOnCompletionListener(mediaCompletionListener);
            faManager.logReturnVoid("setOnCompletionListener");
        }
    }

    public final void setOnErrorListener(final PlayerContracts.ErrorListener f) {

        if (mediaPlayer != null && f != null) {
            errorCallback = f;
            faManager.logEntryWith("setOnErrorListener", "listener: " + f);
            mediaPlayer.setOnErrorListener(mediaErrorListener);
            faManager.logReturnVoid("setOnErrorListener");
        }
    }

    public final void setOnInfoListener(final PlayerContracts.InfoListener f) {

        if (mediaPlayer != null && f != null) {
            infoCallback = f;
            faManager.logEntryWith("setOnInfoListener", "listener: " + f);
            mediaPlayer.setOnInfoListener(mediaInfoListener);
            faManager.logReturnVoid("setOnInfoListener");
        }
    }

    /**
     * Installs pluginErrorListener on the plugin, without the log trace that the player-side
     * setters use.
     */
    public final void setOnPluginErrorListener(final PlayerContracts.PluginErrorListener f) {

        if (jsPlugin != null && f != null) {
            pluginErrorCallback = f;
            jsPlugin.setOnErrorListener(pluginErrorListener);
        }
    }

    /**
     * Starts asynchronous plugin preparation, with the outcome delivered to
     * nativePreparationListener. On success that listener attaches the plugin and calls
     * onPrepareRequested; on failure it calls onSourceError. A null listener skips preparation
     * entirely.
     */
    public final void preparePlugin(final PlayerContracts.PluginPrepareListener f) {

        if (mediaPlayer != null && f != null) {
            prepareCallback = f;
            // new Handler() binds to the calling thread's Looper, so this must be called from a
            // thread that has one.
            jsPlugin.prepare(pluginName, new Handler(), nativePreparationListener, 2000L);
        }
    }

    public final void setOnPreparedListener(final PlayerContracts.PreparedListener f) {

        if (mediaPlayer != null && f != null) {
            preparedCallback = f;
            faManager.logEntryWith("setOnPreparedListener", "listener: " + f);
            mediaPlayer.setOnPreparedListener(mediaPreparedListener);
            faManager.logReturnVoid("setOnPreparedListener");
        }
    }

    public final void setOnSeekCompleteListener(final PlayerContracts.SeekCompleteListener f) {

        if (mediaPlayer != null && f != null) {
            seekCompleteCallback = f;
            faManager.logEntryWith("setOnSeekCompleteListener", "listener: " + f);
            mediaPlayer.setOnSeekCompleteListener(mediaSeekCompleteListener);
            faManager.logReturnVoid("setOnSeekCompleteListener");
        }
    }

    public final void setOnVideoSizeChangedListener(final PlayerContracts.VideoSizeListener f) {

        if (mediaPlayer != null && f != null) {
            videoSizeCallback = f;
            faManager.logEntryWith("setOnVideoSizeChangedListener", "listener: " + f);
            mediaPlayer.setOnVideoSizeChangedListener(mediaVideoSizeListener);
            faManager.logReturnVoid("setOnVideoSizeChangedListener");
        }
    }

    /**
     * From here on, pass-through calls log entry and return around the player call and do nothing
     * when there is no player.
     */
    public final void setSpeed(final int speed) {

        if (mediaPlayer != null) {
            faManager.logEntryWith("setSpeed", "speed: " + speed);
            mediaPlayer.setSpeed(speed);
            faManager.logReturnVoid("setSpeed");
        }
    }

    public final void setVolume(final float lVolume, final float rVolume) {

        if (mediaPlayer != null) {
            faManager.logEntryWith("setVolume", "leftVolume: " + lVolume + ", rightVolume: " + rVolume);
            mediaPlayer.setVolume(lVolume, rVolume);
            faManager.logReturnVoid("setVolume");
        }
    }

    public final void start() {

        if (mediaPlayer != null) {
            faManager.logEntry("start");
            mediaPlayer.start();
            faManager.logReturnVoid("start");
        }
    }

    public final void stop() {

        if (mediaPlayer != null) {
            faManager.logEntry("stop");
            mediaPlayer.stop();
            faManager.logReturnVoid("stop");
        }
    }

    /**
     * Returns -1 when there is no player; otherwise returns the player's session id, which is also
     * written to the log.
     */
    public final int getAudioSessionId() {

        if (mediaPlayer != null) {
            faManager.logEntry("getAudioSessionId");
            final int sessionId = mediaPlayer.getAudioSessionId();
            faManager.logReturnWith("getAudioSessionId", Integer.toString(sessionId));
            return sessionId;
        }
        return -1;
    }

    /**
     * Returns -1 without a player and, unlike most calls here, is not logged; getDuration behaves
     * the same way.
     */
    public final int getCurrentPosition() {

        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    public final int getDuration() {

        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        }
        return -1;
    }

    public final void pause() {

        if (mediaPlayer != null) {
            faManager.logEntry("pause");
            mediaPlayer.pause();
            faManager.logReturnVoid("pause");
        }
    }

    /**
     * Starts preparation at msec; prepareAsync below makes the same player call with -1 as the
     * start time.
     */
    public final void prepareAsyncAt(final int msec, final PlayerConfiguration playerConfiguration) {

        if (mediaPlayer != null) {
            faManager.logEntryWith("prepareAsync", "startTime: " + msec + ", playerConfiguration: " + playerConfiguration);
            mediaPlayer.prepareAsync(msec, playerConfiguration);
            faManager.logReturnVoid("prepareAsync");
        }
    }

    public final void prepareAsync(final PlayerConfiguration playerConfiguration) {

        if (mediaPlayer != null) {
            faManager.logEntryWith("prepareAsync", "playerConfiguration: " + playerConfiguration);
            mediaPlayer.prepareAsync(-1, playerConfiguration);
            faManager.logReturnVoid("prepareAsync");
        }
    }

    /**
     * Clearing prepareCallback before releasing means a late plugin preparation result is not
     * forwarded to the presenter. The other stored callbacks stay set.
     */
    public final void release() {

        if (mediaPlayer != null) {
            faManager.logEntry("release");
            prepareCallback = null;
            mediaPlayer.release();
            faManager.logReturnVoid("release");
        }
    }

    public final void reset() {

        if (mediaPlayer != null) {
            faManager.logEntry("reset");
            mediaPlayer.reset();
            faManager.logReturnVoid("reset");
        }
    }

    public final void seekTo(final int msec) {

        if (mediaPlayer != null) {
            faManager.logEntryWith("seekTo", "msec: " + msec);
            mediaPlayer.seekTo(msec);
            faManager.logReturnVoid("seekTo");
        }
    }

    /**
     * Hands a metadata map, such as an ItemInfoMap, to the player. A null map is skipped, and
     * nothing is logged.
     */
    public final void setContentInfo(final Map<String, String> info) {

        if (mediaPlayer != null && info != null) {
            mediaPlayer.setContentInfo(info);
        }
    }

    public final void setDataSource(final Context context, final Uri sourceUrl) {

        if (mediaPlayer != null) {
            faManager.logEntryWith("setDataSource", "context: " + context + ", uri: " + sourceUrl);
            mediaPlayer.setDataSource(context, sourceUrl);
            faManager.logReturnVoid("setDataSource");
        }
    }

    public final void setDisplay(final SurfaceHolder surfaceHolder) {

        if (mediaPlayer != null) {
            faManager.logEntryWith("setDisplay", "surfaceHolder: " + surfaceHolder);
            mediaPlayer.setDisplay(surfaceHolder);
            faManager.logReturnVoid("setDisplay");
        }
    }

    public final void setDrmConfig(final String name, final String value) {

        if (mediaPlayer != null) {
            faManager.logEntryWith("setDrmConfig", "name: " + name + ", value: " + value);
            mediaPlayer.setDrmConfig(name, value);
            faManager.logReturnVoid("setDrmConfig");
        }
    }

    public final void setOnBufferingUpdateListener(final PlayerContracts.BufferingListener f) {

        if (mediaPlayer != null && f != null) {
            bufferingCallback = f;
            faManager.logEntryWith("setOnBufferingUpdateListener", "listener: " + f);
            mediaPlayer.setOnBufferingUpdateListener(mediaBufferingListener);
            faManager.logReturnVoid("setOnBufferingUpdateListener");
        }
    }
}
