/*
 * Covers MediaServerAds in two ways. The first test plays a MediaPlayer through a server-side ad
 * session served by StandInServer. It records each ad event with whether an ad is active and, on
 * start, its time into the ad. It then compares those events and the beacons the server received
 * against one session event followed by two full quartile sequences. The second test checks that
 * MediaServerAdsHttpUtil follows a 302 whose Location is relative.
 */
package ini.dcm.mediaplayer;

import static com.ixvano.android.danimestb.ui.activities.PlaybackOverlayActivityTest.addAacDecoder;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.selberex.MediaServerAdsHttpUtil;
import stubs.server.StandInServer;

/** A caller's server-side ad session on the stand-in: the content plays through a pre-roll and a mid-roll ad. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaServerAdsTest {

    @Test
    public void preRollAndMidRollSendTheirEventsAndBeacons() throws Exception {
        // a decoder for the stream's audio, so that its track is chosen and plays
        addAacDecoder();
        // The session URL is built from baseUrl(), so it follows whatever port the server bound.
        StandInServer server = StandInServer.start(0);
        // Events can arrive on player threads while the loop below reads the list, hence a
        // copy-on-write list.
        List<String> events = new CopyOnWriteArrayList<>();
        // A one-element array lets the listener lambda, made before build() returns, reach the
        // built instance through ads[0].
        MediaServerAds[] ads = new MediaServerAds[1];
        // each event with whether an ad is active and, when it starts, the whole seconds into the ad
        ads[0] = new MediaServerAds.Builder(RuntimeEnvironment.getApplication(), server.baseUrl() + "/ads/v1/session/1000101")
                .setAdEventListener(event -> events.add(event + (ads[0].isAdActive() ? " in ad" : "")
                        + (event == MediaServerAds.Event.STARTED ? " at " + (int) ads[0].getCurrentTime() / 1000 : "")))
                .build();
        MediaPlayer player = new MediaPlayer();
        player.setMediaServerAds(ads[0]);
        // start() runs from the prepared callback, so playback begins as soon as preparation ends
        // without polling for it.
        player.setOnPreparedListener(MediaPlayer::start);
        player.prepareAsync();
        // 4 s pre-roll, 10 s of content, 4 s mid-roll, on the looper's clock
        for (int i = 0; i < 5000 && events.stream().filter(e -> e.startsWith("COMPLETED")).count() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        // Player and server are shut down before the assertions, so a failing assertion leaves
        // neither running; clearing the decoder cache keeps the added AAC decoder from carrying
        // into other tests.
        player.release();
        server.stop();
        MediaCodecUtil.clearDecoderInfoCache();

        // Only STARTED carries a time, and every ad event is expected while an ad is active;
        // SESSION_INITIALIZED comes once, before any ad, without " in ad".
        List<String> ad = List.of("STARTED in ad at 0", "FIRST_QUARTILE in ad", "MIDPOINT in ad", "THIRD_QUARTILE in ad", "COMPLETED in ad");
        List<String> expected = new ArrayList<>(List.of("SESSION_INITIALIZED"));
        expected.addAll(ad);
        expected.addAll(ad);
        assertEquals(expected, events);
        List<String> beacons = new ArrayList<>();
        // Beacon paths join session id, ad id and event name with slashes, in play order:
        // s1/s1-preroll/start first, s1/s1-midroll/complete last.
        for (String id : List.of("s1-preroll", "s1-midroll")) {
            for (String event : List.of("start", "firstQuartile", "midpoint", "thirdQuartile", "complete")) {
                beacons.add("s1/" + id + "/" + event);
            }
        }
        assertEquals(beacons, server.adBeacons());
    }

    @Test
    public void aRedirectWithARelativeLocationIsFollowed() throws Exception {
        // Port 0 makes the JDK server bind a free port, read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/ads/old", exchange -> {
            // "new" is relative; resolved against /ads/old, it gives /ads/new, the second context.
            exchange.getResponseHeaders().add("Location", "new");
            // -1 sends the 302 with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/ads/new", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        try {
            MediaServerAdsHttpUtil.HttpResponse response = MediaServerAdsHttpUtil.doHttpRequest(5000, null, null,
                    "http://localhost:" + server.getAddress().getPort() + "/ads/old");
            assertEquals(200, response.responseCode);
            assertEquals("ok", new String(response.body, StandardCharsets.UTF_8));
        } finally {
            // Stopping in finally frees the port even when an assertion fails; 0 means no wait for
            // open exchanges.
            server.stop(0);
        }
    }
}
