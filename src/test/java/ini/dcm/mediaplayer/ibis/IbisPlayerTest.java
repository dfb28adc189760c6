package ini.dcm.mediaplayer.ibis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;
import ini.dcm.mediaplayer.MediaClientAds;
import ini.dcm.mediaplayer.MediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The player prepared on a stream from a server on this machine, reporting to its callback handler. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IbisPlayerTest {
    private HttpServer server;
    private String url;

    /** Half a second of 8 kHz 16-bit mono silence as a WAV file. */
    public static byte[] wav() {
        int dataSize = 8000;
        ByteBuffer buffer = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        buffer.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16);
        buffer.put("data".getBytes()).putInt(dataSize);
        return buffer.array();
    }

    @Before
    public void startServer() throws IOException {
        final byte[] body = wav();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/silence.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/silence.wav";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void preparesOnAStreamAndReportsItsStates() {
        final List<Integer> messages = new CopyOnWriteArrayList<>();
        Handler callback = new Handler(Looper.getMainLooper(), message -> messages.add(message.what));
        IbisPlayer player = new IbisPlayer(callback);
        player.setDataSource(RuntimeEnvironment.getApplication(), url, new HashMap<String, String>());
        player.prepare(-1L, true);
        for (int i = 0; i < 400 && !messages.contains(1) && !messages.contains(100); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(messages.toString(), messages.contains(1));
        assertEquals(500L, player.getDuration());
        player.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        player.release();
    }

    @Test
    public void withClientAdsTheContentPreparesAndPlays() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        MediaPlayer player = new MediaPlayer();
        boolean[] prepared = {false};
        player.setOnPreparedListener(mp -> prepared[0] = true);
        player.setMediaClientAds(new MediaClientAds.Builder(app, url + "?ad", new FrameLayout(app)).build());
        player.setDataSource(app, Uri.parse(url), new HashMap<String, String>());
        player.prepareAsync();
        for (int i = 0; i < 400 && !prepared[0]; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(prepared[0]);
        player.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        player.release();
    }
}
