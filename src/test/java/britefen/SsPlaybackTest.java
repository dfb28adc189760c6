package britefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.ixvano.android.danimestb.ui.activities.PlaybackOverlayActivityTest.addAacDecoder;
import static com.ixvano.android.danimestb.ui.activities.PlaybackOverlayActivityTest.play;
import static ini.dcm.mediaplayer.plugin.JsPluginTest.prepared;

import android.app.Application;
import android.net.Uri;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import ini.dcm.mediaplayer.MediaPlayer;
import ini.dcm.mediaplayer.plugin.JsPlugin;
import stubs.server.StandInServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Smooth Streaming through the SDK's MediaPlayer: its fragments come through the project's chunk source. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SsPlaybackTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take a free port.
        server = StandInServer.start(0);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // The decoder cache is static, so clearing it keeps the decoder added in one test from
        // carrying over into later ones.
        MediaCodecUtil.clearDecoderInfoCache();
    }

    @Test
    public void playsTheFragmentsRequestedThroughThePluginsFragmentHook() throws Exception {
        // a decoder for the stream's audio, so that its track is chosen and its fragments loaded
        addAacDecoder();

        Application context = RuntimeEnvironment.getApplication();
        // A plugin already prepared against this server, taken from JsPluginTest.
        JsPlugin plugin = prepared(server.baseUrl());

        MediaPlayer player = new MediaPlayer();
        AtomicReference<Throwable> error = new AtomicReference<>();
        player.setOnErrorListener((mp, what, extra, cause) -> {
            // Keeps the cause, or builds one from what and extra; returning true marks the error
            // as handled.
            error.set(cause != null ? cause : new Exception(what + "/" + extra));
            return true;
        });
        // Playback starts as soon as preparation ends.
        player.setOnPreparedListener(MediaPlayer::start);
        player.setDataSource(context, Uri.parse(server.baseUrl() + "/manifest/1000101.ism/Manifest"), new HashMap<>());
        // The plugin is attached after the data source and before prepareAsync.
        player.setNativePlugin(plugin);
        player.prepareAsync();
        // Waits until either an error is recorded or the position reaches 2500 ms.
        play("played into the third fragment", () -> error.get() != null || player.getCurrentPosition() >= 2500);
        assertNull(error.get());

        // each fragment went through the project's chunks, which hand their request to the plugin
        List<String> fragments = server.fragmentRequests();
        assertTrue(fragments.toString(), fragments.size() >= 3);
        assertEquals(Collections.nCopies(fragments.size(), "stand-in"), fragments);
        player.release();
    }
}
