/*
 * Playback screen hosting a PlaybackOverlayFragment taken from its layout. On creation it keeps
 * the screen on, marks the window secure and broadcasts finish-loading so the loading screen
 * closes. Between onStart and onStop it listens for the finish-player broadcast and for HDMI audio
 * unplug, which pauses playback. Remote keys go to the fragment or to the media transport
 * controls. The screen finishes on every stop, and on resume when no live player remains.
 */
package com.ixvano.android.danimestb.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvano.android.danimestb.player.PlayerPresenter;
import com.ixvano.android.danimestb.ui.fragments.PlaybackOverlayFragment;

import java.util.concurrent.TimeUnit;

import app.base.BaseFragmentActivity;

/*
 * 再生操作を表示するActivity。
 */
public class PlaybackOverlayActivity extends BaseFragmentActivity {
    /**
     * TimeUnit gives 10000 ms, negated to -10000 so that seekBy moves ten seconds back.
     */
    private static final int SEEK_BACK_MILLIS = (int) -TimeUnit.SECONDS.toMillis(10);
    /** 再生Presenterを用いている再生操作表示部Fragment。 */
    private PlaybackOverlayFragment overlayFragment;
    /** 再生中のプレイヤーを閉じる命令を受け取るBroadcastReceiver。 */
    private final BroadcastReceiver finishPlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction() == null) {
                return;
            }
            if (intent.getAction().equals("com.ixvano.android.danimestb.ACTION_FINISH_PLAYER")) {
                finish();
            }
        }
    };
    /** HDMIオーディオの接続状態の変化を受け取るBroadcastReceiver。 */
    private final BroadcastReceiver audioPlugReceiver = new BroadcastReceiver()  {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A missing extra reads as -1 and is ignored; only state 0, unplugged, pauses
            // playback.
            if (intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, -1) == 0) {  // plugged out
                getMediaController().getTransportControls().pause();
            }
        }
    };

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // FLAG_SECURE stops the window content from appearing in screenshots or on non-secure
        // displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);

        // 読み込み画面を閉じる
        manager.sendBroadcast(new Intent("com.ixvano.android.danimestb.ACTION_FINISH_LOADING"));
        setContentView(2131558443);
        final FragmentManager manager1 = getSupportFragmentManager();
        // The fragment is defined in the inflated layout, so setContentView must run first; the
        // key and lifecycle methods below use this field without null checks.
        overlayFragment = (PlaybackOverlayFragment) manager1.findFragmentById(2131362139);
    }

    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_STOP:
                // The stop key acts only when the state is STATE_PLAYING, and then delegates to
                // the fragment's startPlayback.
                if (overlayFragment.getPlayState() == PlaybackState.STATE_PLAYING) {
                    overlayFragment.startPlayback();
                }
                // Turning auto-hide off and then on again resets the overlay's auto-hide after the
                // key is handled; the shoulder-button cases skip this.
                overlayFragment.setControlsOverlayAutoHideEnabled(false);
                overlayFragment.setControlsOverlayAutoHideEnabled(true);
                return true;
            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
                // With SEEK_BACK_MILLIS at -10000, each press moves the position ten seconds back.
                overlayFragment.seekBy(SEEK_BACK_MILLIS);
                overlayFragment.setControlsOverlayAutoHideEnabled(false);
                overlayFragment.setControlsOverlayAutoHideEnabled(true);
                return true;
            case KeyEvent.KEYCODE_BUTTON_R1:
                // The shoulder buttons go through the media controller's transport controls rather
                // than the fragment.
                getMediaController().getTransportControls().skipToNext();
                return true;
            case KeyEvent.KEYCODE_BUTTON_L1:
                getMediaController().getTransportControls().skipToPrevious();
                return true;
            case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
                // Skip-forward is mapped to fast-forward on the transport controls, not to a fixed
                // seek like skip-back.
                getMediaController().getTransportControls().fastForward();
                overlayFragment.setControlsOverlayAutoHideEnabled(false);
                overlayFragment.setControlsOverlayAutoHideEnabled(true);
                return true;
        }
        // Keys not listed above fall through to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    @Deprecated
    public final void onVisibleBehindCanceled() {
        // Pauses before the base call when the system withdraws visible-behind mode, a callback
        // the platform has deprecated.
        getMediaController().getTransportControls().pause();
        super.onVisibleBehindCanceled();
    }

    @Override
    protected final void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // The fragment handles the new intent; the activity does not call setIntent, so getIntent
        // still returns the original.
        overlayFragment.onNewIntent(intent);
    }

    @Override
    public final boolean onSearchRequested() {
        // The search screen covers this one, and onStop then finishes it, so playback ends once
        // search opens.
        final Intent intent = new Intent(this, FreeWordSearchActivity.class);
        startActivity(intent);
        return true;
    }

    @Override
    protected final void onResume() {
        super.onResume();
        final PlayerPresenter player = overlayFragment.player;
        // A null or released presenter means nothing is left to play, so the screen closes instead
        // of showing empty controls.
        if(player == null || player.isReleased()) {
            finish();
        }
    }

    @Override
    protected final void onStart() {
        super.onStart();
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // Registered here and unregistered in onStop, so both receivers are active only while the
        // screen is started.
        manager.registerReceiver(finishPlayerReceiver, new IntentFilter("com.ixvano.android.danimestb.ACTION_FINISH_PLAYER"));
        // HDMI plug changes come as system broadcasts, so the activity context registers this
        // receiver rather than the local broadcast manager.
        registerReceiver(audioPlugReceiver, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
    }

    @Override
    protected final void onStop() {
        super.onStop();
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(finishPlayerReceiver);
        unregisterReceiver(audioPlugReceiver);
        // Every stop finishes the screen, so the player never stays alive in the background.
        finish();
    }
}
