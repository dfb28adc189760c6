/*
 * Runs JsPlugin against a local HttpServer whose /plugin/ paths are answered by
 * PluginScripts.reply. Reports posted to /plugin/qoe are also recorded with their Authorization
 * header. /silence.wav serves IbisPlayerTest's WAV, and /license records each request body and
 * refuses it with 403. Before each test the plugin is prepared from init.json and a session is
 * opened; afterwards the session is closed. The tests call the script's bitrate choice directly
 * and through PluginTrackSelection, play a stream so the player's QoE start report goes out
 * through the script, and send a Widevine licence request through PluginDrmCallback.
 */
package ini.dcm.mediaplayer.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.chunk.MediaChunkIterator;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import ini.dcm.mediaplayer.ibis.PluginTrackSelection;
import ini.dcm.mediaplayer.ibis.IbisPlayer;
import ini.dcm.mediaplayer.ibis.IbisPlayerTest;
import ini.dcm.mediaplayer.ibis.PluginDrmCallback;

import stubs.server.PluginScripts;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The JavaScript plugin against the stand-in plugin server's answers on this machine (init file, token, scripts, QoE). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JsPluginTest {
    private HttpServer server;
    /**
     * Filled on server threads and polled by the test with a timeout, hence blocking queues.
     */
    private final BlockingQueue<String> qoeReports = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> licenceRequests = new LinkedBlockingQueue<>();
    /**
     * Prepared with a session opened in startServer, and closed in stopServer.
     */
    private JsPlugin plugin;
    private String base;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The address is bound at create, so base can be built before start and handed to
        // PluginScripts.reply.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/plugin/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/plugin/qoe")) {
                // Each report is queued as the Authorization header, a space and the body, the
                // form the QoE test checks.
                qoeReports.add(exchange.getRequestHeaders().getFirst("Authorization") + " "
                        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            // Every /plugin/ path, qoe included, gets a 200 with whatever PluginScripts.reply
            // gives for it.
            reply(exchange, PluginScripts.reply(path, base));
        });
        server.createContext("/silence.wav", exchange -> reply(exchange, IbisPlayerTest.wav()));
        server.createContext("/license", exchange -> {
            licenceRequests.add(exchange.getRequestBody().readAllBytes());
            // The body is queued before replying; -1 sends the 403 with no body.
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();

        plugin = prepared(base);
        plugin.openSession();
    }

    /** The plugin prepared from the server's /plugin/init.json, as a calling app does it; fails unless its scripts load. */
    public static JsPlugin prepared(String base) {
        JsPlugin plugin = new JsPlugin(RuntimeEnvironment.getApplication());
        // Holds Boolean success once onPrepared runs, or the exception from onPreparationError;
        // null means no answer yet.
        final AtomicReference<Object> result = new AtomicReference<>();
        plugin.prepare(base + "/plugin/init.json", new Handler(Looper.getMainLooper()), new NativePlugin.PreparationListener() {
            @Override
            public void onPrepared(String reason, boolean success) {
                result.set(success);
            }

            @Override
            public void onPreparationError(Exception e) {
                result.set(e);
            }
        }, 5000);
        // Up to 400 rounds of idling plus a 25 ms sleep, about 10 s of real time, for either
        // listener call.
        for (int i = 0; i < 400 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(25);
        }
        // Passes only on success: false, an exception or no answer in time all fail here.
        assertEquals(Boolean.TRUE, result.get());
        return plugin;
    }

    @After
    public void stopServer() {
        plugin.closeSession();
        server.stop(0);
    }

    /**
     * Encodes the text as UTF-8 and sends it through the byte form below.
     */
    private static void reply(HttpExchange exchange, String body) throws IOException {
        reply(exchange, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, byte[] bytes) throws IOException {
        // The length is sent exactly; closing the body stream in try-with-resources also ends the
        // exchange.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Rethrown as an error, so the static helpers need not declare InterruptedException.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static NativePlugin.AdaptivePlugin.Representation representation(int bitrate) {
        NativePlugin.AdaptivePlugin.Representation representation = new NativePlugin.AdaptivePlugin.Representation();
        representation.bitrate = bitrate;
        return representation;
    }

    /**
     * Offers 500,000, 1,500,000 and 3,000,000 bit/s and returns the script's answer as an index
     * into those candidates, or -1 from the Java fallback.
     */
    private int chooseFor(String mediaType) {
        NativePlugin.AdaptivePlugin.Stream stream = new NativePlugin.AdaptivePlugin.Stream();
        stream.mediaType = mediaType;
        NativePlugin.AdaptivePlugin.Representation[] candidates = {
                representation(500000), representation(1500000), representation(3000000)};
        return plugin.getAdaptivePlugin().determineNextRepresentation(stream, candidates, 0, 2000000, 4000L);
    }

    @Test
    public void loadsTheScriptsFromInitJsonAndRunsThem() {
        // Index 1 is 1,500,000, the highest candidate not above the 2,000,000 passed in.
        assertEquals(1, chooseFor("video"));
    }

    @Test
    public void aScriptErrorTakesTheJavaFallback() {
        final AtomicReference<PluginException> error = new AtomicReference<>();
        plugin.setEventHandler(new Handler(Looper.getMainLooper()));
        plugin.setOnErrorListener(error::set);

        // For audio the script throws: the Java fallback returns -1, and the error reaches the
        // listener through the event handler once the main looper runs.
        assertEquals(-1, chooseFor("audio"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(error.get() instanceof UserPluginException);
    }

    private static TrackGroup group(String mimeType, int... bitrates) {
        Format[] formats = new Format[bitrates.length];
        for (int i = 0; i < bitrates.length; i++) {
            // Only id, sample MIME type and average bitrate are set; with no peak bitrate,
            // Format.bitrate reads back the average.
            formats[i] = new Format.Builder().setId(mimeType + i).setSampleMimeType(mimeType).setAverageBitrate(bitrates[i]).build();
        }
        return new TrackGroup(formats);
    }

    private static ExoTrackSelection[] selectTracks(ExoTrackSelection.Factory factory, DefaultBandwidthMeter meter) {
        // Video offers three bitrates and audio two; every track of each group is selectable.
        ExoTrackSelection[] selections = factory.createTrackSelections(new ExoTrackSelection.Definition[] {
                        new ExoTrackSelection.Definition(group("video/avc", 500000, 1500000, 3000000), 0, 1, 2),
                        new ExoTrackSelection.Definition(group("audio/mp4a-latm", 64000, 128000), 0, 1)},
                meter, new MediaSource.MediaPeriodId(new Object()), Timeline.EMPTY);
        for (ExoTrackSelection selection : selections) {
            // Each selection is enabled and updated once at position 0 with no earlier chunks, so
            // its first choice rests on the bandwidth estimate.
            selection.enable();
            selection.updateSelectedTrack(0, 0, C.TIME_UNSET, Collections.emptyList(), new MediaChunkIterator[0]);
        }
        return selections;
    }

    @Test
    public void trackSelectionTakesThePluginsChoiceAndElseTheAdaptiveOne() {
        DefaultBandwidthMeter meter = new DefaultBandwidthMeter.Builder(RuntimeEnvironment.getApplication())
                .setInitialBitrateEstimate(2000000).build();
        // Both factories share the same meter, so their choices differ only by rule: the plugin's
        // script or the adaptive baseline.
        ExoTrackSelection[] selections = selectTracks(new PluginTrackSelection.Factory(meter, new PluginAdapter(plugin)), meter);
        ExoTrackSelection[] adaptive = selectTracks(new AdaptiveTrackSelection.Factory(), meter);

        // The script takes the highest bitrate within the estimate; the adaptive rule keeps a margin.
        assertEquals(1500000, selections[0].getSelectedFormat().bitrate);
        assertEquals(500000, adaptive[0].getSelectedFormat().bitrate);
        // The script throws for audio, so the adaptive selection decides.
        assertEquals(adaptive[1].getSelectedFormat(), selections[1].getSelectedFormat());
    }

    @Test
    public void thePlayerSendsItsQoeStartReportThroughTheScript() throws InterruptedException {
        // The session from startServer is closed before the player takes the plugin and reopened
        // at the end, so stopServer can close it.
        plugin.closeSession();
        IbisPlayer player = new IbisPlayer(new Handler(Looper.getMainLooper()));
        player.setDataSource(RuntimeEnvironment.getApplication(), base + "/silence.wav", new HashMap<String, String>());
        player.setPlugin(plugin);
        player.prepare(-1L, true);
        String report = null;
        // Up to 400 rounds of 20 ms of clock plus up to 20 ms waiting for a report; the first
        // report ends the loop.
        for (int i = 0; i < 400 && report == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            report = qoeReports.poll(20, TimeUnit.MILLISECONDS);
        }
        assertNotNull(report);
        assertTrue(report, report.startsWith("Bearer stand-in-token {"));
        assertTrue(report, report.contains("\"type\":\"PlaybackStarted\""));
        player.release();
        plugin.openSession();
    }

    @Test
    public void aLicenceRequestGoesThroughTheDrmScriptAndTheServersRefusalIsReported() throws Exception {
        PluginDrmCallback callback = new PluginDrmCallback(new PluginAdapter(plugin), "origin");
        try {
            // The key request's URL is /license on the local server, which always answers 403.
            callback.executeKeyRequest(C.WIDEVINE_UUID, new ExoMediaDrm.KeyRequest(new byte[] {1, 2, 3}, base + "/license"), null);
            fail("the licence server refuses");
        } catch (UserPluginException e) {
            // The licence server's HTTP status comes back as the exception's error code.
            assertEquals(403, e.getErrorCode());
        }
        // The exact request bytes reached the server, so the data went through the DRM script
        // unchanged.
        assertArrayEquals(new byte[] {1, 2, 3}, licenceRequests.poll(1, TimeUnit.SECONDS));
    }
}
