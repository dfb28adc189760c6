// Stand-in for the software PlayReady agent (a device library with native code that no registry
// serves). It keeps sessions and properties and builds a licence challenge from the content's
// PlayReady header, but holds no keys: it accepts no licence and restores none.
package com.lantalia.playready.android;

import android.media.DeniedByServerException;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.os.Handler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayReadyMediaDrm {
    public static final int REQUEST_TYPE_INITIAL = 0;

    private static final Map<String, PlayReadyMediaDrm> SESSIONS = new HashMap<>();
    private static final Pattern LA_URL = Pattern.compile("<LA_URL>([^<]*)</LA_URL>");

    private final Map<String, String> stringProperties = new HashMap<>();
    private final Map<String, byte[]> byteArrayProperties = new HashMap<>();

    public interface OnEventListener {
        void onEvent(PlayReadyMediaDrm drm, byte[] sessionId, int event, int extra, byte[] data);
    }

    public interface OnKeyStatusChangeListener {
    }

    public interface OnExpirationUpdateListener {
    }

    public static final class KeyRequest {
        public int requestType;
        public byte[] data;
        public String defaultUrl;
    }

    public static final class ProvisionRequest {
        public byte[] data;
        public String defaultUrl;
        public Map<String, String> requestProperties;
    }

    public static final class SessionHandle {
        final byte[] sessionId;

        SessionHandle(byte[] sessionId) {
            this.sessionId = sessionId;
        }
    }

    public PlayReadyMediaDrm() {
    }

    public static PlayReadyMediaDrm fromSessionId(byte[] sessionId) {
        synchronized (SESSIONS) {
            return SESSIONS.get(key(sessionId));
        }
    }

    public SessionHandle getSessionHandle(byte[] sessionId) {
        return fromSessionId(sessionId) == this ? new SessionHandle(sessionId) : null;
    }

    public void releaseSessionHandle(SessionHandle handle) {
    }

    public void setOnEventListener(OnEventListener listener) {
    }

    public void setOnKeyStatusChangeListener(OnKeyStatusChangeListener listener, Handler handler) {
    }

    public void setOnExpirationUpdateListener(OnExpirationUpdateListener listener, Handler handler) {
    }

    public void release() {
        close();
    }

    public void close() {
        synchronized (SESSIONS) {
            SESSIONS.values().removeIf(drm -> drm == this);
        }
    }

    public String getPropertyString(String name) {
        return stringProperties.get(name);
    }

    public byte[] getPropertyByteArray(String name) {
        return byteArrayProperties.get(name);
    }

    public void setPropertyString(String name, String value) {
        stringProperties.put(name, value);
    }

    public void setPropertyByteArray(String name, byte[] value) {
        byteArrayProperties.put(name, value);
    }

    public byte[] openSession() throws NotProvisionedException, ResourceBusyException {
        byte[] sessionId = new byte[16];
        new SecureRandom().nextBytes(sessionId);
        synchronized (SESSIONS) {
            SESSIONS.put(key(sessionId), this);
        }
        return sessionId;
    }

    public void closeSession(byte[] sessionId) {
        synchronized (SESSIONS) {
            SESSIONS.remove(key(sessionId));
        }
    }

    /** The agent needs no provisioning: the request is empty. */
    public ProvisionRequest getProvisionRequest() {
        ProvisionRequest request = new ProvisionRequest();
        request.data = new byte[0];
        request.defaultUrl = "";
        request.requestProperties = new HashMap<>();
        return request;
    }

    public void provideProvisionResponse(byte[] response) {
    }

    /**
     * A SOAP AcquireLicense challenge carrying the WRM header (the "Header" parameter, or the type 1
     * record of the PlayReady object in init) and PRCustomData; the URL is the header's LA_URL.
     */
    public KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType, int keyType, Map<String, String> optionalParameters)
            throws NotProvisionedException {
        String header = optionalParameters != null ? optionalParameters.get("Header") : null;
        if (header == null) {
            header = readWrmHeader(init);
        }
        if (header == null) {
            throw new IllegalArgumentException("no PlayReady header");
        }
        String customData = optionalParameters != null ? optionalParameters.get("PRCustomData") : null;
        // This stub builds the challenge from the content header and the optional custom data
        // alone, unlike a PlayReady client, whose AcquireLicense challenge also carries the
        // client's certificate, a licence nonce and a signature made with the device's keys.
        String challenge = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<AcquireLicense xmlns=\"http://schemas.microsoft.com/DRM/2007/03/protocols\"><challenge>"
                + "<Challenge xmlns=\"http://schemas.microsoft.com/DRM/2007/03/protocols/messages\"><LA><Version>1</Version>"
                + "<ContentHeader>" + header + "</ContentHeader>"
                + (customData != null ? "<CustomData>" + customData + "</CustomData>" : "")
                + "</LA></Challenge></challenge></AcquireLicense></soap:Body></soap:Envelope>";
        KeyRequest request = new KeyRequest();
        request.requestType = REQUEST_TYPE_INITIAL;
        request.data = challenge.getBytes(StandardCharsets.UTF_8);
        Matcher url = LA_URL.matcher(header);
        request.defaultUrl = url.find() ? url.group(1) : "";
        return request;
    }

    /** Holding no keys, the stand-in accepts no licence. */
    public byte[] provideKeyResponse(byte[] scope, byte[] response) throws DeniedByServerException {
        throw new DeniedByServerException("the stand-in agent accepts no licence");
    }

    public void restoreKeys(byte[] sessionId, byte[] keySetId) {
        throw new IllegalStateException("no licence stored");
    }

    /** A licence with none of its properties set: not valid, status not found. */
    public MediaLicense getLicense(byte[] keyId, byte[] sessionId) {
        return new MediaLicense(this);
    }

    public void deleteLicense(byte[] keyId, byte[] sessionId) {
    }

    public void cleanup() {
    }

    public void deleteStorageFile(int flags) {
        String store = stringProperties.get("DeviceStoreName");
        if (store != null) {
            new File(store).delete();
        }
    }

    private static String key(byte[] sessionId) {
        return new String(sessionId, StandardCharsets.ISO_8859_1);
    }

    /**
     * The UTF-16LE text of the first type 1 record of a PlayReady object, bare or in a pssh box,
     * or null.
     */
    private static String readWrmHeader(byte[] pro) {
        if (pro == null) {
            return null;
        }
        int offset = 6;
        if (pro.length >= 32 && new String(pro, 4, 4, StandardCharsets.ISO_8859_1).equals("pssh")) {
            // size, type, version and flags, system id; version 1 adds the key ids.
            int dataSize = 28;
            if (pro[8] != 0) {
                dataSize = 32 + 16 * readInt(pro, 28);
            }
            offset = dataSize + 4 + 6;
        }
        while (offset + 4 <= pro.length) {
            int type = (pro[offset] & 0xff) | (pro[offset + 1] & 0xff) << 8;
            int length = (pro[offset + 2] & 0xff) | (pro[offset + 3] & 0xff) << 8;
            if (type == 1 && offset + 4 + length <= pro.length) {
                return new String(pro, offset + 4, length, StandardCharsets.UTF_16LE);
            }
            offset += 4 + length;
        }
        return null;
    }

    private static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | (data[offset + 3] & 0xff);
    }
}
