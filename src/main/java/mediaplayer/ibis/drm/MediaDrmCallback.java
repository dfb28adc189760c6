package mediaplayer.ibis.drm;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.ExoMediaDrm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The licence callback that DRM sessions call: provisioning and licence requests, as stock
 * MediaDrmCallback, plus the scheme choice, the key-request and MediaDrm properties, and the
 * report of each outcome.
 */
public interface MediaDrmCallback {

    /** Picks one of the schemes; uuids[i] belongs to schemeData[i]. */
    @Nullable
    UUID selectScheme(UUID[] uuids, DrmInitData.SchemeData[] schemeData) throws Exception;

    /** Extra parameters for the key request, or null. */
    @Nullable
    HashMap<String, String> getKeyRequestProperties(UUID uuid);

    /** Properties (String or byte[] values) set on the MediaDrm before use, or null. */
    @Nullable
    Map<String, Object> getMediaDrmProperties(UUID uuid);

    byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws Exception;

    /** Sends the licence request and returns the licence. */
    byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request, byte[] initData) throws Exception;

    /** Sends the licence request and returns the whole reply, whatever its status. */
    Response executeLicenseRequest(UUID uuid, ExoMediaDrm.KeyRequest request, byte[] initData) throws Exception;

    /** Reports the outcome of a request: null for success. */
    void reportProvisionResult(UUID uuid, @Nullable Throwable error) throws Exception;

    /** A licence server's reply. */
    final class Response {
        public final String url;
        public final int responseCode;
        @Nullable public final Map<String, List<String>> headers;
        @Nullable public final byte[] data;

        public Response(String url, int responseCode, @Nullable Map<String, List<String>> headers, @Nullable byte[] data) {
            this.url = url;
            this.responseCode = responseCode;
            this.headers = headers;
            this.data = data;
        }

        /** True for a 2xx status. */
        public boolean isSuccessful() {
            return responseCode >= 200 && responseCode < 300;
        }
    }
}
