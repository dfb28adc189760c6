package britefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.DefaultCompositeSequenceableLoaderFactory;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.LoaderErrorThrower;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SsMediaPeriodTest {
    private static final String MANIFEST = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" TimeScale=\"10000000\" Duration=\"40000000\">"
            + "<StreamIndex Type=\"video\" Chunks=\"2\" QualityLevels=\"2\" MaxWidth=\"1280\" MaxHeight=\"720\""
            + " Url=\"QualityLevels({bitrate})/Fragments(video={start time})\">"
            + "<QualityLevel Index=\"0\" Bitrate=\"1000000\" FourCC=\"H264\" MaxWidth=\"1280\" MaxHeight=\"720\""
            + " CodecPrivateData=\"00000001674D401F0000000168EE3C80\"/>"
            + "<QualityLevel Index=\"1\" Bitrate=\"500000\" FourCC=\"H264\" MaxWidth=\"640\" MaxHeight=\"360\""
            + " CodecPrivateData=\"00000001674D401E0000000168EE3C80\"/>"
            + "<c d=\"20000000\"/><c d=\"20000000\"/></StreamIndex>"
            + "<StreamIndex Type=\"audio\" Chunks=\"2\" QualityLevels=\"1\" Url=\"QualityLevels({bitrate})/Fragments(audio={start time})\">"
            + "<QualityLevel Index=\"0\" Bitrate=\"128000\" FourCC=\"AACL\" SamplingRate=\"44100\" Channels=\"2\""
            + " BitsPerSample=\"16\" PacketSize=\"4\" AudioTag=\"255\" CodecPrivateData=\"1210\"/>"
            + "<c d=\"20000000\"/><c d=\"20000000\"/></StreamIndex></SmoothStreamingMedia>";
    private static final byte[] SAMPLE = {0x21, 0x10, 0x04, 0x60, (byte) 0x8c, 0x1c};

    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static byte[] box(String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.write(part);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(8 + body.size());
        data.writeBytes(type);
        body.writeTo(data);
        return out.toByteArray();
    }

    private static byte[] ints(int... values) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        for (int value : values) {
            data.writeInt(value);
        }
        return out.toByteArray();
    }

    /** One fragment (moof + mdat) holding SAMPLE as its only sample. */
    private static byte[] fragment() throws IOException {
        int moofSize = 8 + 16 + 8 + 16 + 28;
        byte[] moof = box("moof", box("mfhd", ints(0, 1)),
                box("traf", box("tfhd", ints(0, 1)),
                        box("trun", ints(0x000301, 1, moofSize + 8, 20000000, SAMPLE.length))));
        assertEquals(moofSize, moof.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(moof);
        out.write(box("mdat", SAMPLE));
        return out.toByteArray();
    }

    private Uri startServer() throws IOException {
        byte[] fragment = fragment();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ss/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            byte[] body = exchange.getRequestURI().getPath().endsWith("/Manifest")
                    ? MANIFEST.getBytes(StandardCharsets.UTF_8) : fragment;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/ss/Manifest");
    }

    @Test
    public void servedManifestGivesTrackGroupsAndTheFirstAudioChunkIsRead() throws Exception {
        Uri manifestUri = startServer();
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory();
        SsManifest manifest = ParsingLoadable.load(http.createDataSource(), new SsManifestParser(), manifestUri, C.DATA_TYPE_MANIFEST);

        SsMediaPeriod period = new SsMediaPeriod(manifest, new SsChunkSource.SsChunkSourceFactory(http, null), null,
                new DefaultCompositeSequenceableLoaderFactory(), DrmSessionManager.DRM_UNSUPPORTED,
                new DrmSessionEventListener.EventDispatcher(), new DefaultLoadErrorHandlingPolicy(),
                new MediaSourceEventListener.EventDispatcher(), new LoaderErrorThrower.Placeholder(),
                new DefaultAllocator(true, 65536), Collections.emptyMap(), null, null);
        boolean[] prepared = new boolean[1];
        period.prepare(new MediaPeriod.Callback() {
            @Override
            public void onPrepared(MediaPeriod mediaPeriod) {
                prepared[0] = true;
            }

            @Override
            public void onContinueLoadingRequested(MediaPeriod source) {
            }
        }, 0);
        assertTrue(prepared[0]);

        // One group per stream element, in the manifest's order.
        TrackGroupArray groups = period.getTrackGroups();
        assertEquals(2, groups.length);
        assertEquals(2, groups.get(0).length);
        assertEquals(1000000, groups.get(0).getFormat(0).bitrate);
        assertEquals("audio/mp4a-latm", groups.get(1).getFormat(0).sampleMimeType);

        SampleStream[] streams = new SampleStream[1];
        period.selectTracks(new ExoTrackSelection[] {new FixedTrackSelection(groups.get(1), 0)},
                new boolean[1], streams, new boolean[1], 0);
        assertTrue(period.continueLoading(0));
        FormatHolder formatHolder = new FormatHolder();
        DecoderInputBuffer buffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
        long deadline = System.currentTimeMillis() + 10_000;
        while (period.isLoading() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(period.isLoading());
        assertEquals(C.RESULT_FORMAT_READ, streams[0].readData(formatHolder, buffer, 0));
        assertEquals(C.RESULT_BUFFER_READ, streams[0].readData(formatHolder, buffer, 0));

        // The chunk's url is built from the element's template, and the fragment's sample reaches the stream.
        assertEquals("/ss/QualityLevels(128000)/Fragments(audio=0)", requests.get(1));
        assertEquals(0, buffer.timeUs);
        buffer.data.flip();
        byte[] read = new byte[buffer.data.remaining()];
        buffer.data.get(read);
        assertArrayEquals(SAMPLE, read);
    }
}
