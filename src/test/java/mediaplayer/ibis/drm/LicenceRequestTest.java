/*
 * Checks that DRM licence requests built by the player reach a local HTTP server, which refuses
 * them, and that the refusal comes back as a failed session or an error code. Each test gets a
 * fresh StandInServer and points AppConfig or a system property at it. Two tests then acquire a
 * session from a PlayReady or Widevine pssh box, one calls MediaPlayer.acquireLicense, one calls
 * revokeProvisioning, and one uses a JDK HttpServer answering 500 with a Location header. Results
 * arrive through a listener or callback that fills the test's fields, so the tests pump the main
 * looper until those fields are set.
 */
package mediaplayer.ibis.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.analytics.PlayerId;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import app.playready.PlayReadyDrm;
import com.sun.net.httpserver.HttpServer;
import ini.dcm.mediaplayer.AppConfig;
import ini.dcm.mediaplayer.MediaPlayer;
import ini.dcm.mediaplayer.PlayerConfiguration;
import ini.dcm.mediaplayer.ibis.js.DocomoServerException;
import ini.dcm.mediaplayer.ibis.PlayerOptions;
import stubs.device.ShadowMediaDrm;
import stubs.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

/** Licence requests built from the content's pssh data, and the device's provision request, refused by the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowMediaDrm.class)
public class LicenceRequestTest {
    /**
     * Base64 key id written into the WRM header; the PlayReady test later looks for it, in this
     * same text form, inside the key request.
     */
    private static final String KID = "AmfjCTOPbEOl3WD/5mcecA==";

    private StandInServer server;
    /**
     * error, errorInfo and challenge are written only by the listener built in acquire and stay
     * null until a callback runs; JUnit makes a new instance for each test, so they start empty
     * every time.
     */
    private Exception error;
    private KeyResponseInfo errorInfo;
    private byte[] challenge;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0);
        // Written fully qualified because the simple name Config already refers to the imported
        // Robolectric annotation.
        mediaplayer.ibis.drm.Config.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** A pssh box around a PlayReady object whose one record is the WRM header. */
    private static byte[] playReadyPssh(String laUrl) {
        String header = "<WRMHEADER xmlns=\"http://schemas.microsoft.com/DRM/2007/03/PlayReadyHeader\" version=\"4.0.0.0\">"
                + "<DATA><PROTECTINFO><KEYLEN>16</KEYLEN><ALGID>AESCTR</ALGID></PROTECTINFO><KID>" + KID + "</KID>"
                + "<LA_URL>" + laUrl + "</LA_URL></DATA></WRMHEADER>";
        // UTF-16LE takes two bytes per ASCII character of the header.
        byte[] record = header.getBytes(StandardCharsets.UTF_16LE);
        // The object is a 10-byte prefix of little-endian fields, then the record: total length at
        // offset 0, a count of 1 at 4, a type of 1 at 6 and the record length at 8.
        int length = 10 + record.length;
        byte[] pro = new byte[length];
        // Only the low two bytes of each length are written, so the header must stay under 64 KiB;
        // a 1,200-byte record gives 1,210 = 0x04BA, stored as 0xBA then 0x04, with bytes 2 and 3
        // left zero.
        pro[0] = (byte) length;
        pro[1] = (byte) (length >> 8);
        pro[4] = 1;
        pro[6] = 1;
        pro[8] = (byte) record.length;
        pro[9] = (byte) (record.length >> 8);
        System.arraycopy(record, 0, pro, 10, record.length);
        return PsshAtomUtil.buildPsshAtom(C.PLAYREADY_UUID, pro);
    }

    /** Acquires a session for content carrying pssh, through the manager the player builds. */
    private DrmSession acquire(UUID uuid, byte[] pssh) throws Exception {
        DrmEventListener listener = new DrmEventListener() {
            @Override public void onDrmKeysLoadStarted(UUID drmScheme) {}
            @Override public void onDrmKeysLoaded(UUID drmScheme, KeyResponseInfo info) {}
            @Override public void onDrmSessionManagerError(Exception e, KeyResponseInfo info, boolean mediaDrmError) {
                error = e;
                errorInfo = info;
            }
            @Override public void onDrmKeysRestored() {}
            @Override public void onDrmKeysRemoved() {}
            @Override public void onDrmKeyRequest(byte[] keyRequestData) {
                challenge = keyRequestData;
            }
        };
        Application context = RuntimeEnvironment.getApplication();
        String drmPath = context.getFilesDir() + "/.drm";
        // The DRM directory is prepared before the factory is told to keep its device store file,
        // playready.hds, inside it.
        PlayReadyDrm.prepareDrmPath(context, drmPath);
        IbisMediaDrmFactory factory = new IbisMediaDrmFactory(new PlayerOptions()).enableDeviceStore(drmPath + "/playready.hds");
        // The licence request goes out over HTTP through an IbisHttpDrmCallback on a default data
        // source, and listener events are posted to the main looper.
        IbisDrmSessionManager2 manager = new IbisDrmSessionManager2(context, factory,
                new IbisHttpDrmCallback(new DefaultHttpDataSource.Factory(), "origin"), null,
                new Handler(Looper.getMainLooper()), listener, false);
        // setPlayer and prepare run before acquireSession, the order ExoPlayer's DrmSessionManager
        // expects; no player exists here, so PlayerId.UNSET is passed.
        manager.setPlayer(Looper.getMainLooper(), PlayerId.UNSET);
        manager.prepare();
        Format format = new Format.Builder().setSampleMimeType("video/avc")
                .setDrmInitData(new DrmInitData(new DrmInitData.SchemeData(uuid, "video/mp4", pssh))).build();
        manager.getCryptoType(format);
        DrmSession session = manager.acquireSession(null, format);
        assertEquals(uuid, session.getSchemeUuid());
        return session;
    }

    /**
     * Waits up to 200 rounds of 25 ms, about 5 s, running the main looper's queued work each round
     * so posted callbacks fire; on timeout it returns quietly and the asserts that follow fail.
     */
    private void awaitError() throws InterruptedException {
        for (int i = 0; i < 200 && error == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void playReadyRequestFromTheHeaderIsRefusedAndFailsTheSession() throws Exception {
        String licenceUrl = server.baseUrl() + "/license";
        // The same URL is also the LA_URL inside the pssh header, so errorInfo.url matches
        // whichever one the request uses.
        AppConfig.getInstance().set("LICACQ_SERVER_URL", licenceUrl);
        AppConfig.getInstance().set("player.supportedMediaDrmScheme", "playready");
        DrmSession session = acquire(C.PLAYREADY_UUID, playReadyPssh(licenceUrl));
        awaitError();

        // The challenge, read as UTF-8, must contain the KID element copied from the header.
        assertTrue(new String(challenge, StandardCharsets.UTF_8).contains("<KID>" + KID + "</KID>"));
        assertNotNull(error);
        // The server's 403 and the requested URL reach the listener through KeyResponseInfo, while
        // the session itself ends in STATE_ERROR.
        assertEquals(403, errorInfo.responseCode);
        assertEquals(licenceUrl, errorInfo.url);
        assertEquals(DrmSession.STATE_ERROR, session.getState());
    }

    @Test
    public void widevineRequestFromThePsshIsRefusedAndFailsTheSession() throws Exception {
        String licenceUrl = server.baseUrl() + "/license?type=widevine";
        AppConfig.getInstance().set("WV_LICACQ_SERVER_URL", licenceUrl);
        byte[] keyId = {2, 103, -29, 9, 51, -113, 108, 67, -91, -35, 96, -1, -26, 103, 30, 112};
        // The pssh payload is a single field: a tag byte, a length byte of 16, then the 16-byte
        // key id.
        byte[] psshData = new byte[18];
        psshData[0] = 0x12;
        psshData[1] = 16;
        System.arraycopy(keyId, 0, psshData, 2, 16);
        byte[] pssh = PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, psshData);
        AppConfig.getInstance().set("player.supportedMediaDrmScheme", "widevine");
        DrmSession session = acquire(C.WIDEVINE_UUID, pssh);
        awaitError();

        // ISO-8859-1 maps each byte to exactly one char, so the raw key id can be searched for as
        // a string; UTF-8 would turn a byte such as -29 followed by 103 into a replacement
        // character.
        assertTrue(new String(challenge, StandardCharsets.ISO_8859_1).contains(new String(keyId, StandardCharsets.ISO_8859_1)));
        assertNotNull(error);
        assertEquals(403, errorInfo.responseCode);
        assertEquals(licenceUrl, errorInfo.url);
        assertEquals(DrmSession.STATE_ERROR, session.getState());
    }

    @Test
    public void offlineLicenceAcquisitionOfAnEpisodeIsRefusedByTheStandIn() throws Exception {
        String licenceUrl = server.baseUrl() + "/license?type=widevine";
        // result[0] takes the code and result[1] the HTTP status, or -1 when no response came; the
        // wait below ends only once result[0] is non-zero.
        int[] result = new int[2];
        MediaPlayer.acquireLicense(RuntimeEnvironment.getApplication(), C.WIDEVINE_UUID, server.baseUrl() + "/manifest/1000101.mpd",
                licenceUrl, null, null, (code, response, e) -> {
                    result[1] = response != null ? response.statusCode : -1;
                    result[0] = code;
                });
        // Up to 400 rounds, about 10 s, each advancing the main looper's clock by 25 ms so delayed
        // posts run as well.
        for (int i = 0; i < 400 && result[0] == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }

        assertEquals(-2024, result[0]);
        assertEquals(403, result[1]);
        assertEquals(1, server.licenceRequests().size());
    }

    @Test
    public void revokingProvisioningPostsTheDeviceRequestWhichTheStandInRefuses() {
        System.setProperty("danime.base_url", server.baseUrl());
        // Counting first lets the asserts below look only at the request this call adds.
        int before = server.licenceRequests().size();
        assertFalse(MediaPlayer.revokeProvisioning(RuntimeEnvironment.getApplication(), new PlayerConfiguration()));

        // refused like a licence request; Widevine sends its provision request in the URL, the body is empty
        assertEquals(before + 1, server.licenceRequests().size());
        assertEquals(0, server.licenceRequests().get(before).length);
    }

    @Test
    public void licenceServerErrorWithARedirectIsReportedWithItsLocation() throws Exception {
        // Port 0 binds a free loopback port; every path answers 500 with a Location header.
        HttpServer redirecting = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        redirecting.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Location", "http://127.0.0.1/renew.html");
            // A response length of -1 sends the status line with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        redirecting.start();
        try {
            String licenceUrl = "http://127.0.0.1:" + redirecting.getAddress().getPort() + "/license";
            AppConfig.getInstance().set("LICACQ_SERVER_URL", licenceUrl);
            AppConfig.getInstance().set("player.supportedMediaDrmScheme", "playready");
            DrmSession session = acquire(C.PLAYREADY_UUID, playReadyPssh(licenceUrl));
            awaitError();

            assertEquals(500, errorInfo.responseCode);
            // The error is a DocomoServerException carrying the Location value, and the session's
            // error wraps that same object as its cause.
            assertEquals("http://127.0.0.1/renew.html", ((DocomoServerException) error).getRedirectUrl());
            assertSame(error, session.getError().getCause());
        } finally {
            redirecting.stop(0);
        }
    }
}
