package app.model2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import androidx.fragment.app.FragmentActivity;

import app.network.ServiceRequestTask;

import java.net.ServerSocket;
import java.util.ArrayList;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StandInServer;

/** Resume points and keep-alive: the start message, then the player's position sent to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResumeInfoManagerTest {

    @Test
    public void playbackStartsAndItsResumePointReachesTheServer() throws Exception {
        // Port 0 lets the server take a free port; baseUrl then supplies the address for every URL
        // below.
        StandInServer server = StandInServer.start(0);
        String base = server.baseUrl();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ResumeInfoManager manager = new ResumeInfoManager(activity);
        manager.initDatabase();
        // A one-element array, so the anonymous callback can write a result that the test thread
        // reads after the latch opens.
        final boolean[] allowed = new boolean[1];
        final CountDownLatch answered = new CountDownLatch(1);
        manager.setCallback(new DownloadCallback() {
            @Override
            public void onSuccess() {
                allowed[0] = true;
                answered.countDown();
            }

            @Override
            public void onError() {
                // onError also counts down, so a refused start ends the wait at once and the test
                // then fails on allowed[0] being false.
                answered.countDown();
            }
        });
        MediaRequest request = new MediaRequest();
        request.serviceId = "2";
        request.contentId = "1000601";
        request.uri = base + "/manifest/1000601.mpd";
        request.resumeInfoUrl = base + "/resumeinfo";
        request.multiDeviceState = 1;
        request.keepAliveInterval = 1;
        request.resumePointLastUpdate = System.currentTimeMillis();
        // The request returned by loadResumeInfo, not the one built above, is what every later
        // manager call receives.
        MediaRequest stored = manager.loadResumeInfo(request);
        final PlaybackState2 state = new PlaybackState2();
        state.playState = 1;
        state.position = 600000;
        // The supplier hands back the same state object on each call, so any position it sends is
        // 600000.
        manager.startPlayback(stored, new HashMap<>(), () -> state);
        // Waits at most 10 seconds for either callback; if neither arrives, the assertion fails.
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        assertTrue(allowed[0]);

        // the point is stored here once the server has accepted it
        manager.updateResumePoint(stored);
        int resumePoint = 0;
        // Polls up to 50 times at 100 ms, about five seconds in all, and stops early once the
        // stored point reads 600000, because the update lands some time after updateResumePoint
        // returns.
        for (int i = 0; i < 50 && resumePoint != 600000; i++) {
            Thread.sleep(100);
            resumePoint = manager.getResumeInfo(stored).resumePoint;
        }
        assertEquals(600000, resumePoint);
        // Playback is stopped before the server goes down, so the manager's last exchange can
        // still reach it.
        manager.stopPlayback(stored);
        server.stop();
    }

    @Test
    public void aFailedExchangeTellsAnOutageFromABadAddress() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        int port;
        // try-with-resources binds a free port and then closes it, so the URL below points at a
        // port where nothing listens.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        HashMap<String, String> request = new HashMap<>();
        request.put("number", "0");
        request.put("resume_info_url", "http://127.0.0.1:" + port + "/resumeinfo");
        final int[] type = new int[1];
        ArrayList<HashMap<String, String>> requests = new ArrayList<>();
        requests.add(request);
        // run() executes on the test thread, so type[0] holds the callback's code by the time the
        // assertion reads it.
        new ServiceRequestTask(activity, (code, data, number, time) -> type[0] = code,
                new HashMap<String, String>(), requests).run();
        assertEquals(4, type[0]); // connected: the address is at fault

        request.put("resume_info_url", "http://127.0.0.1:" + port + "/resumeinfo");
        // Clearing the shadow's active network makes the device report no connection; the request
        // map and list are reused, so this is the only difference between the two runs, and the
        // reported code changes from 4 to 2.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        new ServiceRequestTask(activity, (code, data, number, time) -> type[0] = code,
                new HashMap<String, String>(), requests).run();
        assertEquals(2, type[0]); // no network
    }
}
