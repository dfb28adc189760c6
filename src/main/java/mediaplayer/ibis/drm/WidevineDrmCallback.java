/*
 * Supplies Widevine license-request settings, reading the header string, custom data and server
 * URL from AppConfig on every call instead of caching them. The key request URL gets the request
 * body appended as a signedRequest parameter. The origin given to the constructor is exposed
 * through getPropertyMap.
 */
package mediaplayer.ibis.drm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ini.dcm.mediaplayer.AppConfig;

public class WidevineDrmCallback implements DrmSessionInfo {
    private String origin;

    public WidevineDrmCallback(String origin) {
        this.origin = origin;
    }

    @Override
    public String executeKeyRequest(String licenceServerUrl, byte[] body) {
        // Body bytes are decoded with the platform default charset and appended as is. Example:
        // "u?a=1" with body "xyz" gives "u?a=1&signedRequest=xyz".
        return licenceServerUrl + "&signedRequest=" + new String(body);
    }

    @Override
    public HashMap<String, String> getRequestProperties() {
        return null;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        Map<String, List<String>> exoHeaders = new HashMap<>();
        AppConfig config = AppConfig.getInstance();
        // Read on each call, so changes to AppConfig apply to the next request.
        String httpHeader = config.get("WV_LICACQ_HTTP_HEADER");
        String customData = config.get("WV_LICACQ_CUSTOM_DATA");

        if (!httpHeader.isEmpty()) {
            DrmUtil.parseHeaders(exoHeaders, httpHeader);
        }
        if (!customData.isEmpty()) {
            // Goes through putHeaderIfAbsent, unlike the PlayReady callback's addHeaderValue.
            DrmUtil.putHeaderIfAbsent(exoHeaders, "AcquireLicenseAssertion", customData);
        }
        DrmUtil.putHeaderIfAbsent(exoHeaders, "User-Agent", Config.getUserAgent());
        return exoHeaders;
    }

    @Override
    public Map<String, Object> getPropertyMap() {
        Map<String, Object> properties = new HashMap<>(1);
        properties.put("origin", origin);
        return properties;
    }

    @Override
    public String getProviderVersion() {
        return "MediaDrm/Widevine";
    }

    @Override
    public byte[] executeProvisionRequest(String uuidStr, byte[] requestData) {
        // Ignores both arguments and returns an empty array.
        return new byte[0];
    }

    @Override
    public String getSecurityLevel() {
        AppConfig config = AppConfig.getInstance();
        // Looked up at call time, like the headers.
        return config.get("WV_LICACQ_SERVER_URL");
    }
}
