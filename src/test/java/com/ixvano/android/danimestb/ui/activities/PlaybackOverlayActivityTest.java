package com.ixvano.android.danimestb.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.media.session.MediaSession;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import android.os.Handler;
import android.os.Looper;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.ListRow;
import androidx.preference.PreferenceManager;
import androidx.leanback.widget.ObjectAdapter;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.R;
import com.ixvano.android.danimestb.command.request.StandIn;
import com.ixvano.android.danimestb.player.PlayerPresenter;
import com.ixvano.android.danimestb.ui.fragments.PlaybackOverlayFragment;
import com.ixvano.android.danimestb.ui.fragments.TitleDetailFragment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;
import stubs.device.ShadowMediaDrm;

import app.model.ContentItem2;
import app.model.PlaybackInfo;
import app.player.VideoQuality;
import settings.ActionIdResolver;
import ini.dcm.mediaplayer.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class PlaybackOverlayActivityTest {

    private PlaybackInfo video;
    private ActivityController<PlaybackOverlayActivity> screen;

    /** Chooses the first episode of title 10001 on the title screen and opens the player screen it starts. */
    private PlaybackOverlayActivity openPlayer() throws Exception {
        Browse.standIn();
        ContentItem2 card = new ContentItem2();
        card.serviceId = 2;
        card.titleId = "10001";
        Intent intent = new Intent(MyApplication.getInstance(), TitleDetailActivity.class).putExtra("title", card);
        TitleDetailActivity title = Robolectric.buildActivity(TitleDetailActivity.class, intent).setup().get();
        TitleDetailFragment detail = (TitleDetailFragment) title.getSupportFragmentManager().findFragmentByTag("titleDetail");
        ObjectAdapter rows = detail.getAdapter();
        Browse.waitFor("episodes", () -> rows.size() >= 2 && rows.get(1) instanceof ListRow
                && ((ListRow) rows.get(1)).getAdapter().size() > 0);
        ListRow episodes = (ListRow) rows.get(1);
        detail.getOnItemViewClickedListener().onItemClicked(null, episodes.getAdapter().get(0), null, episodes);
        Browse.waitFor("the player screen", () -> shadowOf(title).peekNextStartedActivity() != null);
        Intent play = shadowOf(title).getNextStartedActivity();
        assertEquals(PlaybackOverlayActivity.class.getName(), play.getComponent().getClassName());
        video = play.getParcelableExtra("video_file");

        // the surface comes up, then the player is opened with the licence settings and custom data
        screen = Robolectric.buildActivity(PlaybackOverlayActivity.class, play).setup();
        PlaybackOverlayActivity player = screen.get();
        PlayerPresenter view = player.findViewById(R.id.surfaceview);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        Browse.waitFor("the player opened", () -> view.getQuality() != null);
        return player;
    }

    /** Like Browse.waitFor, but the clock moves on too, as the player's own threads time their work by it. */
    public static void play(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** The player's codec lists outlive a test; the next one finds the codecs that it sets up. */
    @After
    public void forgetCodecs() {
        MediaCodecUtil.clearDecoderInfoCache();
    }

    @Test
    public void episodeChosenOnTheTitleScreenGetsItsCustomDataAndGoesToThePlayer() throws Exception {
        PlayerPresenter player = openPlayer().findViewById(R.id.surfaceview);
        play("the player prepared and playing", player::isPlaying);
        assertEquals("1000101", video.episodeId);
        String token = new String(Base64.decode(AppConfig.getInstance().get("WV_LICACQ_CUSTOM_DATA"), 0), StandardCharsets.UTF_8);
        assertTrue(token, token.contains("\"contentId\":\"1000101\""));
        assertEquals(video.licenseUrl, AppConfig.getInstance().get("WV_LICACQ_SERVER_URL"));
        assertEquals("widevine", AppConfig.getInstance().get("player.supportedMediaDrmScheme"));
        assertTrue(AppConfig.getInstance().get("WV_LICACQ_HTTP_HEADER").startsWith("User-Agent:"));
    }

    @Test
    public void qualityChosenInThePlayerSettingsIsStoredAndApplied() throws Exception {
        PlaybackOverlayActivity activity = openPlayer();
        PlaybackOverlayFragment overlay = (PlaybackOverlayFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.playback_controls_fragment);
        PlayerPresenter player = activity.findViewById(R.id.surfaceview);
        // the stand-in's file has low, middle and high; the stored default (highest) falls back to the lowest of them
        assertEquals(VideoQuality.LOW, player.getQuality());

        // what the settings action of the controls does
        overlay.showSettings();
        shadowOf(Looper.getMainLooper()).idle();
        GuidedStepSupportFragment settings = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.getSupportFragmentManager());
        assertEquals("PlaySetting", ((app.text.Labeled) settings).getLabel());

        // quality row, then its middle choice, then the panel closes
        settings.onGuidedActionClicked(settings.findActionById(ActionIdResolver.idFor(1)));
        shadowOf(Looper.getMainLooper()).idle();
        GuidedStepSupportFragment step = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.getSupportFragmentManager());
        step.onGuidedActionClicked(step.findActionById(VideoQuality.MIDDLE.getRank()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VideoQuality.MIDDLE.toString(), settings.findActionById(ActionIdResolver.idFor(1)).getDescription());
        activity.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(VideoQuality.MIDDLE.getRank(), PreferenceManager.getDefaultSharedPreferences(activity).getInt("default_quality", -1));
        assertEquals(VideoQuality.MIDDLE, player.getQuality());
    }

    @Test
    public void skipForwardKeySeeksTheStreamAndLeavingSendsTheResumePoint() throws Exception {
        PlaybackOverlayActivity activity = openPlayer();
        PlayerPresenter player = activity.findViewById(R.id.surfaceview);
        play("playing", player::isPlaying);
        // paused, so that only the skip moves the position
        player.pause();
        long before = player.getPosition();

        // the key sends the session's fast forward, which the host would hand to the session
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD));
        session(activity).onFastForward();
        // the default step, 30 s
        play("seeked forward", () -> player.getPosition() >= before + 30000);

        // leaving the screen stores the position at the stand-in, which hands it back with the episode
        screen.pause().stop();
        play("the player released", player::isReleased);
        openPlayer();
        assertTrue(String.valueOf(video.resumePoint), video.resumePoint >= before + 30000);
    }

    /**
     * The callback the screen gives its media session. Robolectric's host hands no transport call
     * of a MediaController to it, so a test makes the calls that the host would.
     */
    private static MediaSession.Callback session(PlaybackOverlayActivity activity) {
        Object overlay = activity.getSupportFragmentManager().findFragmentById(R.id.playback_controls_fragment);
        return ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(overlay, "mediaSession"), "mCallback"), "mCallback");
    }

    @Test
    public void playAfterPauseResumesThePlayer() throws Exception {
        PlaybackOverlayActivity activity = openPlayer();
        PlayerPresenter player = activity.findViewById(R.id.surfaceview);
        play("playing", player::isPlaying);
        MediaSession.Callback session = session(activity);
        Handler host = new Handler(Looper.getMainLooper());

        // each call goes to the controls, whose own transport call the host hands back to the session
        host.post(session::onPause);
        host.post(session::onPause);
        play("paused", player::isPaused);
        long paused = player.getPosition();
        host.post(session::onPlay);
        host.post(session::onPlay);
        play("playing on", () -> player.getPosition() >= paused + 1500);
        assertTrue(player.isPlaying());
    }

    /** A decoder for the stand-in stream's AAC audio (Robolectric has none), so that its track is chosen. */
    public static void addAacDecoder() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 1)).build()).build());
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> { }));
        MediaCodecUtil.clearDecoderInfoCache();
    }

    @Test
    @Config(shadows = ShadowMediaDrm.class)
    public void licenceRefusedByTheStandInIsRetriedOnceThenShownAsTheLaunchError() throws Exception {
        // a decoder for the stream's audio, so that its track is chosen and its licence requested
        addAacDecoder();
        Browse.standIn();
        List<byte[]> refused = StandIn.server().licenceRequests();
        int before = refused.size();

        PlaybackOverlayActivity activity = openPlayer();
        play("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // the first refusal fetches the episode again; the second is shown
        assertEquals(before + 2, refused.size());
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.title_playback_error), dialog.getTitle().toString());
        assertEquals(activity.getString(R.string.content_launch_error_with_error_code, "1-2024"), dialog.getMessage().toString());
    }
}
