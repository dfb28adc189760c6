/*
 * Exercises IbisPlayer, DeviceStatusMonitor and the SDK's MediaPlayer against an HttpServer
 * started before each test on a free loopback port. The server hands out a half-second WAV of
 * silence and a live DASH manifest whose window moves with wall time. It also serves a live HLS
 * playlist that shifts by one segment per request, a static DASH stream with a Japanese TTML
 * track, and generated ADTS segments. Tests drive the main looper by hand through idleUntil, which
 * also gives the player's own threads real time, and poll for the state they need before
 * asserting.
 */
package ini.dcm.mediaplayer.ibis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.accessibility.CaptioningManager;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.sun.net.httpserver.HttpServer;
import ini.dcm.mediaplayer.Cue;
import ini.dcm.mediaplayer.MediaClientAds;
import ini.dcm.mediaplayer.MediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

/** The player prepared on streams from a server on this machine, directly and through the SDK's MediaPlayer as an app calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IbisPlayerTest {
    private HttpServer server;
    /**
     * base is the server root with its bound port and url the WAV under it; startServer sets both
     * before each test.
     */
    private String base;
    private String url;
    /** Requests of a live manifest or playlist. */
    private final AtomicInteger reloads = new AtomicInteger();

    /** Half a second of 8 kHz 16-bit mono silence as a WAV file. */
    public static byte[] wav() {
        // 8000 samples per second × 2 bytes × 0.5 s = 8000 bytes; the samples stay zero because a
        // new ByteBuffer is zero-filled.
        int dataSize = 8000;
        ByteBuffer buffer = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data,
        // 8036.
        buffer.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        // fmt chunk: 16 bytes long, PCM format 1, one channel, 8000 Hz, byte rate 8000 × 2 =
        // 16000, block align 2, 16 bits per sample.
        buffer.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16);
        buffer.put("data".getBytes()).putInt(dataSize);
        // The buffer is exactly 44 + dataSize bytes, so array() is the whole file.
        return buffer.array();
    }

    /** Two seconds of silent AAC-LC frames in ADTS, a live playlist's segment. */
    private static byte[] adts() {
        byte[] frame = {0x01, 0x40, 0x20, 0x07};
        // Each frame is the 7-byte header plus the 4 payload bytes, 11 in all.
        int length = 7 + frame.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 86; i++) {
            // The 13-bit frame length is split across three header bytes: its bits above 11, then
            // bits 3 to 10, then its low 3 bits in the top of the next byte; for 11 these come to
            // 0, 1 and 3.
            out.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x40 | length >> 11), (byte) (length >> 3),
                    (byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC});
            out.writeBytes(frame);
        }
        return out.toByteArray();
    }

    /**
     * The WAV; live streams (DASH: the window ends now, the period began a minute earlier; HLS: each
     * reload drops the oldest segment and adds one); a DASH stream with a Japanese TTML track.
     */
    @Before
    public void startServer() throws IOException {
        // body is built once and start fixed once per test, so every /live.mpd reload describes
        // the same timeline: availability 60 s before start, with start given as the UTC time.
        final byte[] body = wav();
        final Instant start = Instant.now();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Returns the same WAV bytes on every request, including any query string, since the
        // handler never reads the query.
        server.createContext("/silence.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // The root context takes every path no other context matches; unknown paths such as
        // /empty.wav get a 200 with an empty body.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String text = "";
            if (path.equals("/live.mpd")) {
                // Each DASH manifest fetch counts as a reload, which the live test expects at
                // least three of.
                reloads.incrementAndGet();
                // Segments last 2 s, a refresh is asked for every 2 s and 20 s of time shift is
                // kept.
                text = "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"dynamic\" availabilityStartTime=\"" + start.minusSeconds(60)
                        + "\" minimumUpdatePeriod=\"PT2S\" timeShiftBufferDepth=\"PT20S\" minBufferTime=\"PT2S\">"
                        + "<UTCTiming schemeIdUri=\"urn:mpeg:dash:utc:direct:2014\" value=\"" + start + "\"/><Period id=\"0\" start=\"PT0S\">"
                        + "<AdaptationSet mimeType=\"audio/mp4\"><SegmentTemplate media=\"$Number$.m4s\" duration=\"2\"/>"
                        + "<Representation id=\"a\" bandwidth=\"64000\" codecs=\"mp4a.40.2\"/></AdaptationSet></Period></MPD>";
            } else if (path.equals("/live.m3u8")) {
                // getAndIncrement moves each HLS reload one segment on: the first request lists
                // 0.aac to 4.aac with media sequence 0, the next 1.aac to 5.aac.
                int first = reloads.getAndIncrement();
                // No EXT-X-ENDLIST tag is written, which marks the playlist as live.
                text = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n";
                for (int i = first; i < first + 5; i++) {
                    text += "#EXTINF:2.0,\n" + i + ".aac\n";
                }
            } else if (path.equals("/subtitled.mpd")) {
                // Static, 60 s long, with one Japanese TTML representation whose BaseURL resolves
                // against the manifest to /subtitles.ttml.
                text = "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT60S\" minBufferTime=\"PT2S\">"
                        + "<Period><AdaptationSet mimeType=\"application/ttml+xml\" lang=\"ja\"><Representation id=\"t\" bandwidth=\"1000\">"
                        + "<BaseURL>subtitles.ttml</BaseURL></Representation></AdaptationSet></Period></MPD>";
            } else if (path.equals("/subtitles.ttml")) {
                // One cue spans the whole 60 s, so it is active from the start.
                text = "<tt xmlns=\"http://www.w3.org/ns/ttml\"><body><div><p begin=\"0s\" end=\"60s\">字幕</p></div></body></tt>";
            }
            // Any path ending in .aac gets the same generated ADTS bytes, whatever its segment
            // number.
            byte[] reply = path.endsWith(".aac") ? adts() : text.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        // The port is known only after create, so base is built from getAddress().
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        url = base + "/silence.wav";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void preparesOnAStreamAndReportsItsStates() {
        final List<Integer> messages = new CopyOnWriteArrayList<>();
        // Records each message's what code; the waits below end on 1, or on 1 or 100.
        Handler callback = new Handler(Looper.getMainLooper(), message -> messages.add(message.what));
        IbisPlayer player = new IbisPlayer(callback);
        player.setDataSource(RuntimeEnvironment.getApplication(), url, new HashMap<String, String>());
        player.prepare(-1L, true);
        // The wait also ends on 100, so it returns early instead of running the full 8 s, and only
        // 1 passes the assertion after it.
        idleUntil(8000, () -> messages.contains(1) || messages.contains(100));
        assertTrue(messages.toString(), messages.contains(1));
        // 500 ms: the WAV's 8000 data bytes at 16000 bytes per second.
        assertEquals(500L, player.getDuration());
        player.start();
        // The main looper is idled once, so anything start posted there has run before isPlaying
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        player.release();
    }

    @Test
    public void preparesAgainAfterPlaybackCompletedAndStopped() {
        final List<Integer> messages = new CopyOnWriteArrayList<>();
        Handler callback = new Handler(Looper.getMainLooper(), message -> messages.add(message.what));
        IbisPlayer player = new IbisPlayer(callback);
        player.setDataSource(RuntimeEnvironment.getApplication(), url, new HashMap<String, String>());
        player.prepare(-1L, true);
        idleUntil(8000, () -> messages.contains(1));
        player.start();
        // Code 2 is awaited after start; the 0.5 s stream leaves ample room within 8000 ms.
        idleUntil(8000, () -> messages.contains(2));
        assertTrue(messages.toString(), messages.contains(2));
        player.stop();
        // Clearing drops the first preparation's code 1, so the next wait can only end on a new
        // one.
        messages.clear();
        player.prepare(-1L, true);
        idleUntil(8000, () -> messages.contains(1) || messages.contains(100));
        assertTrue(messages.toString(), messages.contains(1));
        player.start();
        player.release();
    }

    @Test
    public void withoutACallbackHandlerAnUnplayableStreamPutsThePlayerInError() {
        // With a null handler, no state messages can be read, so the test waits a fixed time and
        // then checks that isPlaying throws IllegalStateException.
        IbisPlayer player = new IbisPlayer(null);
        // /empty.wav reaches the root context and gets a 200 with no body.
        player.setDataSource(RuntimeEnvironment.getApplication(), base + "/empty.wav", new HashMap<String, String>());
        player.prepare(-1L, true);
        // done never returns true, so this always runs the full 2000 ms.
        idleUntil(2000, () -> false);
        assertThrows(IllegalStateException.class, player::isPlaying);
        player.release();
    }

    @Test
    public void scalingModeSetBeforePrepareReachesTheVideoRenderer() {
        IbisPlayer player = new IbisPlayer(new Handler(Looper.getMainLooper()));
        player.setDataSource(RuntimeEnvironment.getApplication(), url, new HashMap<String, String>());
        // Set before prepare; it is read back from the video renderer's private scalingMode field,
        // found at getRendererIndex in the player's renderers array.
        player.setVideoScalingMode(2);
        player.prepare(-1L, true);
        Renderer video = ((Renderer[]) ReflectionHelpers.getField(player, "renderers"))[player.getRendererIndex(C.TRACK_TYPE_VIDEO)];
        // The mode reaches the renderer asynchronously, so the field is polled instead of being
        // read once.
        idleUntil(2000, () -> (int) ReflectionHelpers.getField(video, "scalingMode") == 2);
        assertEquals(2, (int) ReflectionHelpers.getField(video, "scalingMode"));
        player.release();
    }

    @Test
    public void networkChangesReachTheListenerOnItsHandler() {
        // A separate looper thread shows whether the listener runs on its own handler, apart from
        // the main thread and the callback's caller.
        HandlerThread thread = new HandlerThread("listener");
        thread.start();
        List<Thread> threads = new CopyOnWriteArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        DeviceStatusMonitor monitor = new DeviceStatusMonitor(app);
        monitor.setListener(type -> threads.add(Thread.currentThread()), new Handler(thread.getLooper()));
        monitor.start(null);
        // Every registered network callback is told that network 1 was lost.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        // Only the listener thread's looper is idled, so a delivery posted to the main looper
        // instead would leave the list empty.
        shadowOf(thread.getLooper()).idle();
        // Exactly one notification is expected, on the listener thread, even when several
        // callbacks each got onLost.
        assertEquals(Collections.singletonList(thread), threads);
        monitor.stop();
        thread.quit();
    }

    @Test
    public void losingWifiAfterCellularCameUpReportsCellular() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted and set up front, so the data network type reads as LTE whenever the monitor
        // asks during the changes below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        List<Integer> types = new CopyOnWriteArrayList<>();
        DeviceStatusMonitor monitor = new DeviceStatusMonitor(app);
        monitor.setListener(types::add, new Handler(Looper.getMainLooper()));
        monitor.start(null);
        // cellular, the active network, comes up before Wi-Fi goes
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            // Each callback sees the active network become available and then network 1 lost, in
            // that order.
            callback.onAvailable(connectivity.getActiveNetwork());
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Both changes report 3, the type the test name calls cellular.
        assertEquals(Arrays.asList(3, 3), types);
        monitor.stop();
    }

    @Test
    public void withClientAdsTheContentPreparesAndPlays() {
        Application app = RuntimeEnvironment.getApplication();
        MediaPlayer player = new MediaPlayer();
        boolean[] prepared = {false};
        player.setOnPreparedListener(mp -> prepared[0] = true);
        // The ad URL is the WAV with "?ad" added, which the /silence.wav context serves like the
        // content; the ads get a FrameLayout to show in.
        player.setMediaClientAds(new MediaClientAds.Builder(app, url + "?ad", new FrameLayout(app)).build());
        player.setDataSource(app, Uri.parse(url), new HashMap<String, String>());
        player.prepareAsync();
        idleUntil(8000, () -> prepared[0]);
        assertTrue(prepared[0]);
        player.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        player.release();
    }

    /** Moves the clock on in 20 ms steps, each with 20 ms of real time for the player's and loaders' threads, for ms or until done. */
    private static void idleUntil(long ms, BooleanSupplier done) {
        // Runs at most ms of clock in 20 ms steps, checking done before each: idleUntil(100, ...)
        // makes at most five steps.
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown as an error, so callers need not declare InterruptedException.
                throw new AssertionError(e);
            }
        }
    }

    /** The SDK's player prepared on the server's path and started, as a calling app does it. */
    private MediaPlayer playing(String path) {
        MediaPlayer player = new MediaPlayer();
        // A list instead of a flag lets the test assert exactly one prepared callback.
        List<MediaPlayer> prepared = new CopyOnWriteArrayList<>();
        player.setOnPreparedListener(prepared::add);
        player.setDataSource(RuntimeEnvironment.getApplication(), Uri.parse(base + path), new HashMap<String, String>());
        player.prepareAsync();
        idleUntil(8000, () -> !prepared.isEmpty());
        assertEquals(1, prepared.size());
        player.start();
        return player;
    }

    @Test
    public void livePositionMovesOnWithPlaybackAcrossReloadsAndGivesTheDate() {
        for (String path : new String[] {"/live.mpd", "/live.m3u8"}) {
            // reloads is shared by both paths and reset for each; for HLS, it also sets the
            // playlist's first segment number.
            reloads.set(0);
            MediaPlayer player = playing(path);
            long first = player.getCurrentPosition();
            long last = first;
            for (int i = 0; i < 12; i++) {
                // half a second of playback, the threads running in the last 100 ms
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
                // done is always false, so this runs exactly 100 ms: five 20 ms steps.
                idleUntil(100, () -> false);
                long position = player.getCurrentPosition();
                long date = player.getCurrentDate().getTime();
                // Per round of 500 ms of clock, the position must never move back and may gain at
                // most 700 ms, across reloads too.
                assertTrue(path + ": " + last + " then " + position, last >= 0 && position >= last && position <= last + 700);
                // The date's epoch milliseconds are compared directly with positions read before
                // and after it, so live positions are expected on the same epoch scale.
                assertTrue(position <= date && date <= player.getCurrentPosition());
                last = position;
            }
            // 12 rounds of 500 ms are 6 s of clock; at least 4 s of that must show as progress,
            // with at least 3 manifest or playlist requests.
            assertTrue(path + " reloaded " + reloads.get(), reloads.get() >= 3 && last - first >= 4000);
            player.release();
        }
    }

    @Test
    public void deselectingAnEmbeddedSubtitleTurnsItOff() {
        // captions on in the device's settings, in Japanese: the selector's default choice is the subtitle
        CaptioningManager captioning = RuntimeEnvironment.getApplication().getSystemService(CaptioningManager.class);
        shadowOf(captioning).setEnabled(true);
        shadowOf(captioning).setLocale(Locale.JAPANESE);
        List<List<Cue>> shown = new CopyOnWriteArrayList<>();
        MediaPlayer player = playing("/subtitled.mpd");
        // The listener is set after preparation; cues come later as playback advances.
        player.setOnTimedTextCuesListener((mp, cues) -> shown.add(cues));
        // Empty cue lists may be delivered too, so the wait needs the latest one to hold a cue.
        idleUntil(8000, () -> !shown.isEmpty() && !shown.get(shown.size() - 1).isEmpty());
        assertEquals("字幕", shown.get(shown.size() - 1).get(0).getText().toString());

        // The manifest carries only the TTML adaptation set, so track 0 is the subtitle.
        player.deselectTrack(0);
        idleUntil(2000, () -> false);
        // Turning the track off must end with an empty cue list as the latest delivery.
        assertTrue(shown.get(shown.size() - 1).isEmpty());
        player.release();
    }

    @Test
    public void setVolumeChangesTheAudioTracksLevel() {
        // a decoder for the WAV's samples, so that they reach an AudioTrack
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("raw.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/raw", 8000, 1)).build()).build());
        // The decoder copies input to output unchanged, so the PCM samples pass through.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        // ExoPlayer caches decoder lookups; clearing the cache makes the codec added above visible
        // to it.
        MediaCodecUtil.clearDecoderInfoCache();
        List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
        // Records each AudioTrack that gets data; only the first is examined.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> tracks.add(track));
        MediaPlayer player = playing("/silence.wav");
        idleUntil(8000, () -> !tracks.isEmpty());

        player.setVolume(0.25f, 0.25f);
        // The volume reaches the AudioTrack asynchronously, so its private mLeftVolume field is
        // polled until it differs from 1.
        idleUntil(2000, () -> (float) ReflectionHelpers.getField(tracks.get(0), "mLeftVolume") != 1f);
        assertEquals(0.25f, (float) ReflectionHelpers.getField(tracks.get(0), "mLeftVolume"), 0f);
        player.release();
    }
}
