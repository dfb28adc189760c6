package ini.dcm.mediaplayer.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.chunk.MediaChunkIterator;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import ini.dcm.mediaplayer.ibis.PluginTrackSelection;
import ini.dcm.mediaplayer.ibis.IbisPlayer;
import ini.dcm.mediaplayer.ibis.IbisPlayerTest;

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

/** The JavaScript plugin against a small plugin server on this machine (init.json, token, scripts, QoE). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JsPluginTest {
    // The header's checkFunction wants each part of a name to be a function, so the plugins are
    // functions holding their methods.
    private static final String ADAPTIVE_SCRIPT =
            "function AdaptivePlugin() {}\n"
            + "AdaptivePlugin.onConfiguration = function(conf) {};\n"
            + "AdaptivePlugin.determineNextRepresentation = function(stream, reps, last, bandwidth, buffered) {\n"
            + "  if (stream.mediaType !== 'video') throw new Error('no rule for ' + stream.mediaType);\n"
            + "  var best = -1;\n"
            + "  for (var i = 0; i < reps.length; i++)\n"
            + "    if (reps[i].bitrate <= bandwidth && (best < 0 || reps[i].bitrate > reps[best].bitrate)) best = i;\n"
            + "  return best;\n"
            + "};\n";
    private static final String QOE_SCRIPT =
            "function QOEPlugin() {}\n"
            + "QOEPlugin.onConfiguration = function(conf) {};\n"
            + "QOEPlugin.onQOEEvent = function(message, props) {\n"
            + "  var request = new HTTPRequest();\n"
            + "  request.open('POST', Configuration.get('plugin.qoe.serverURL'));\n"
            + "  request.setRequestHeader('Authorization', 'Bearer ' + props.authenticationToken);\n"
            + "  request.onload = function() { QOEPlugin.provideQOEResponse(request.response); };\n"
            + "  request.send(message);\n"
            + "};\n";

    private HttpServer server;
    private final BlockingQueue<String> qoeReports = new LinkedBlockingQueue<>();
    private JsPlugin plugin;
    private String base;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/init.json", exchange -> reply(exchange, "{\"platform\":\"android\",\"service\":\"animestore\","
                + "\"tokenUrl\":\"" + base + "/token\",\"plugins\":{"
                + "\"adaptivestreaming\":{\"name\":\"adaptivestreaming\",\"version\":\"1.0.0\","
                + "\"url\":\"" + base + "/scripts/[platform]/adaptivestreaming-[version].js\",\"param\":{}},"
                + "\"qoe\":{\"name\":\"qoe\",\"version\":\"1.0.0\",\"url\":\"" + base + "/scripts/[platform]/qoe-[version].js\","
                + "\"param\":{\"serverUrl\":\"" + base + "/qoe\",\"interval\":30}}}}"));
        server.createContext("/token", exchange -> reply(exchange, "{\"auth\":true,\"token\":\"token-1\"}"));
        server.createContext("/scripts/android/adaptivestreaming-1.0.0.js", exchange -> reply(exchange, ADAPTIVE_SCRIPT));
        server.createContext("/scripts/android/qoe-1.0.0.js", exchange -> reply(exchange, QOE_SCRIPT));
        server.createContext("/silence.wav", exchange -> reply(exchange, IbisPlayerTest.wav()));
        server.createContext("/qoe", exchange -> {
            qoeReports.add(exchange.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply(exchange, "{\"reportInterval\":20}");
        });
        server.start();

        plugin = new JsPlugin(RuntimeEnvironment.getApplication());
        final AtomicReference<Object> result = new AtomicReference<>();
        plugin.prepare(base + "/init.json", new Handler(Looper.getMainLooper()), new NativePlugin.PreparationListener() {
            @Override
            public void onPrepared(String reason, boolean success) {
                result.set(success);
            }

            @Override
            public void onPreparationError(Exception e) {
                result.set(e);
            }
        }, 5000);
        for (int i = 0; i < 400 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(25);
        }
        assertEquals(Boolean.TRUE, result.get());
        plugin.openSession();
    }

    @After
    public void stopServer() {
        plugin.closeSession();
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        reply(exchange, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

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

    private int chooseFor(String mediaType) {
        NativePlugin.AdaptivePlugin.Stream stream = new NativePlugin.AdaptivePlugin.Stream();
        stream.mediaType = mediaType;
        NativePlugin.AdaptivePlugin.Representation[] candidates = {
                representation(500000), representation(1500000), representation(3000000)};
        return plugin.getAdaptivePlugin().determineNextRepresentation(stream, candidates, 0, 2000000, 4000L);
    }

    @Test
    public void loadsTheScriptsFromInitJsonAndRunsThem() {
        assertEquals(1, chooseFor("video"));
    }

    @Test
    public void aScriptErrorTakesTheJavaFallback() {
        final AtomicReference<PluginException> error = new AtomicReference<>();
        plugin.setEventHandler(new Handler(Looper.getMainLooper()));
        plugin.setOnErrorListener(error::set);

        assertEquals(-1, chooseFor("audio"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(error.get() instanceof UserPluginException);
    }

    private static TrackGroup group(String mimeType, int... bitrates) {
        Format[] formats = new Format[bitrates.length];
        for (int i = 0; i < bitrates.length; i++) {
            formats[i] = new Format.Builder().setId(mimeType + i).setSampleMimeType(mimeType).setAverageBitrate(bitrates[i]).build();
        }
        return new TrackGroup(formats);
    }

    private static ExoTrackSelection[] selectTracks(ExoTrackSelection.Factory factory, DefaultBandwidthMeter meter) {
        ExoTrackSelection[] selections = factory.createTrackSelections(new ExoTrackSelection.Definition[] {
                        new ExoTrackSelection.Definition(group("video/avc", 500000, 1500000, 3000000), 0, 1, 2),
                        new ExoTrackSelection.Definition(group("audio/mp4a-latm", 64000, 128000), 0, 1)},
                meter, new MediaSource.MediaPeriodId(new Object()), Timeline.EMPTY);
        for (ExoTrackSelection selection : selections) {
            selection.enable();
            selection.updateSelectedTrack(0, 0, C.TIME_UNSET, Collections.emptyList(), new MediaChunkIterator[0]);
        }
        return selections;
    }

    @Test
    public void trackSelectionTakesThePluginsChoiceAndElseTheAdaptiveOne() {
        DefaultBandwidthMeter meter = new DefaultBandwidthMeter.Builder(RuntimeEnvironment.getApplication())
                .setInitialBitrateEstimate(2000000).build();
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
        plugin.closeSession();
        IbisPlayer player = new IbisPlayer(new Handler(Looper.getMainLooper()));
        player.setDataSource(RuntimeEnvironment.getApplication(), base + "/silence.wav", new HashMap<String, String>());
        player.setPlugin(plugin);
        player.prepare(-1L, true);
        String report = null;
        for (int i = 0; i < 400 && report == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            report = qoeReports.poll(20, TimeUnit.MILLISECONDS);
        }
        assertNotNull(report);
        assertTrue(report, report.startsWith("Bearer token-1 {"));
        assertTrue(report, report.contains("\"type\":\"PlaybackStarted\""));
        player.release();
        plugin.openSession();
    }
}
