/*
 * Supplies PlayReady license-request settings, read once from AppConfig at construction: custom
 * data, server URL and an optional header string. getResponseHeaders passes the header string to
 * DrmUtil.parseHeaders when set, otherwise it adds a SOAP action and an XML content type. It then
 * adds AcquireLicenseAssertion when custom data is non-empty and a User-Agent through
 * putHeaderIfAbsent. getRequestProperties sends the custom data under PRCustomData.
 */
package mediaplayer.ibis.drm;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import ini.dcm.mediaplayer.AppConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayReadyDrmCallback implements DrmSessionInfo {
    @NonNull
    private final String licenseCustomData;
    @NonNull
    private final String serverUrl;
    @NonNull
    private final String httpHeader;

    public PlayReadyDrmCallback() {
        AppConfig config = AppConfig.getInstance();
        // Captured once, so later AppConfig changes are not seen by this instance.
        licenseCustomData = config.get("LICACQ_CUSTOM_DATA");
        serverUrl = config.get("LICACQ_SERVER_URL");
        httpHeader = config.get("LICACQ_HTTP_HEADER");
    }

    @Override
    public String executeKeyRequest(String licenceServerUrl, byte[] body) {
        // Returns the URL unchanged; the body is not added to it.
        return licenceServerUrl;
    }

    @Override
    public byte[] executeProvisionRequest(String url, byte[] request) {
        // Returns the request bytes unchanged; url is not used.
        return request;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        Map<String, List<String>> headers = new HashMap<>();
        // TextUtils.isEmpty treats null and "" alike, so both lead to the default headers.
        if (!TextUtils.isEmpty(httpHeader)) {
            DrmUtil.parseHeaders(headers, httpHeader);
        } else {
            DrmUtil.addHeaderValue(headers, "SOAPAction",
                    "\"http://schemas.microsoft.com/DRM/2007/" +
                            "03/protocols/AcquireLicense\"");
            DrmUtil.addHeaderValue(headers, "Content-Type",
                    "text/xml; charset=utf-8");
        }
        // Added with addHeaderValue after the header source is chosen, so it appears in either
        // case.
        if (!licenseCustomData.isEmpty()) {
            DrmUtil.addHeaderValue(headers, "AcquireLicenseAssertion", licenseCustomData);
        }
        DrmUtil.putHeaderIfAbsent(headers, "User-Agent", Config.getUserAgent());
        return headers;
    }

    @Override
    public Map<String, Object> getPropertyMap() {
        return null;
    }

    @Override
    public String getProviderVersion() {
        return "MediaDrm/PlayReady";
    }

    @Override
    public String getSecurityLevel() {
        return serverUrl;
    }

    @Override
    public HashMap<String, String> getRequestProperties() {
        HashMap<String, String> headers = new HashMap<>(1);
        // Always exactly one entry, even when the custom data is empty.
        headers.put("PRCustomData", this.licenseCustomData);
        return headers;
    }
}
