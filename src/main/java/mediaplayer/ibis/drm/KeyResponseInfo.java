package mediaplayer.ibis.drm;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

/** What DrmEventListener is told of a licence reply: the server's answer, or a local restore. */
public final class KeyResponseInfo {
    public final int responseCode;
    @Nullable public final Map<String, List<String>> headers;
    @Nullable public final byte[] data;
    @Nullable public final String url;
    /** True when the keys came from the offline store instead of a server. */
    public final boolean restored;

    public KeyResponseInfo(int responseCode, @Nullable Map<String, List<String>> headers, @Nullable byte[] data, @Nullable String url, boolean restored) {
        this.responseCode = responseCode;
        this.headers = headers;
        this.data = data;
        this.url = url;
        this.restored = restored;
    }
}
