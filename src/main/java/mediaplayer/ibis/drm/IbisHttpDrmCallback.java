package mediaplayer.ibis.drm;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The licence callback used without a DRM plugin: requests go over HTTP, shaped by the scheme's
 * {@link DrmSessionInfo} ({@link PlayReadyDrmCallback} or {@link WidevineDrmCallback}), which gives
 * the configured licence server, the request headers, the key-request and MediaDrm properties.
 */
public class IbisHttpDrmCallback implements MediaDrmCallback {
    private final HttpDataSource.Factory dataSourceFactory;
    private final String origin;

    public IbisHttpDrmCallback(HttpDataSource.Factory dataSourceFactory, String origin) {
        this.dataSourceFactory = dataSourceFactory;
        this.origin = origin;
    }

    @Nullable
    private DrmSessionInfo sessionInfo(UUID uuid) {
        if (C.PLAYREADY_UUID.equals(uuid)) {
            return new PlayReadyDrmCallback();
        } else if (C.WIDEVINE_UUID.equals(uuid)) {
            return new WidevineDrmCallback(origin);
        }
        return null;
    }

    /** Without a plugin there is no choice to make; the manager falls back to its configured order. */
    @Override
    public UUID selectScheme(UUID[] uuids, DrmInitData.SchemeData[] schemeData) {
        throw new UnsupportedOperationException("no DRM plugin to choose a scheme");
    }

    @Nullable
    @Override
    public HashMap<String, String> getKeyRequestProperties(UUID uuid) {
        DrmSessionInfo info = sessionInfo(uuid);
        return info == null ? null : info.getRequestProperties();
    }

    @Nullable
    @Override
    public Map<String, Object> getMediaDrmProperties(UUID uuid) {
        DrmSessionInfo info = sessionInfo(uuid);
        return info == null ? null : info.getPropertyMap();
    }

    /** Widevine sends the request in the URL (signedRequest) with an empty body. */
    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws IOException {
        DrmSessionInfo info = sessionInfo(uuid);
        String url = request.getDefaultUrl();
        byte[] body = request.getData();
        if (info != null) {
            url = info.executeKeyRequest(url, request.getData());
            body = info.executeProvisionRequest(uuid.toString(), request.getData());
        }
        Response response = post(url, body, new HashMap<>());
        if (!response.isSuccessful()) {
            throw new IOException("HTTP status code " + response.responseCode);
        }
        return response.data;
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request, byte[] initData) throws IOException {
        Response response = executeLicenseRequest(uuid, request, initData);
        if (!response.isSuccessful()) {
            throw new IOException("HTTP status code " + response.responseCode);
        }
        return response.data;
    }

    /** Posts the challenge to the configured licence server, else to the one the request names. */
    @Override
    public Response executeLicenseRequest(UUID uuid, ExoMediaDrm.KeyRequest request, byte[] initData) throws IOException {
        DrmSessionInfo info = sessionInfo(uuid);
        String url = info == null ? null : info.getSecurityLevel();
        if (TextUtils.isEmpty(url)) {
            url = request.getLicenseServerUrl();
        }
        Map<String, List<String>> headers = info == null ? new HashMap<>() : info.getResponseHeaders();
        return post(url, request.getData(), headers);
    }

    /** Nothing to report to without a plugin. */
    @Override
    public void reportProvisionResult(UUID uuid, @Nullable Throwable error) {
    }

    /** Any HTTP status is returned as a response; only a failed connection throws. */
    private Response post(String url, byte[] body, Map<String, List<String>> headers) throws IOException {
        HttpDataSource dataSource = dataSourceFactory.createDataSource();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            dataSource.setRequestProperty(header.getKey(), TextUtils.join(", ", header.getValue()));
        }
        DataSpec dataSpec = new DataSpec.Builder()
                .setUri(url)
                .setHttpMethod(DataSpec.HTTP_METHOD_POST)
                .setHttpBody(body)
                .setFlags(DataSpec.FLAG_ALLOW_GZIP)
                .build();
        DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, dataSpec);
        try {
            byte[] data = Util.toByteArray(inputStream);
            return new Response(url, dataSource.getResponseCode(), dataSource.getResponseHeaders(), data);
        } catch (HttpDataSource.InvalidResponseCodeException e) {
            // An empty error body is no body: the session then reports the status (and a 500's
            // redirect) instead of handing the body to the CDM.
            return new Response(url, e.responseCode, e.headerFields, e.responseBody.length == 0 ? null : e.responseBody);
        } finally {
            Util.closeQuietly(inputStream);
        }
    }
}
