// Stand-in for the device's Widevine CDM behind android.media.MediaDrm, which Robolectric lacks
// (a Robolectric shadow, for tests). It opens sessions and hands the content's pssh data on as the
// licence challenge, and a plain provision request, but holds no keys: it accepts no licence.
package stubs.device;

import android.media.DeniedByServerException;
import android.media.MediaDrm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.UUID;

@Implements(MediaDrm.class)
public class ShadowMediaDrm {
    private static final UUID WIDEVINE = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    @Implementation
    protected static boolean isCryptoSchemeSupported(UUID uuid) {
        return WIDEVINE.equals(uuid);
    }

    @Implementation
    protected byte[] openSession() {
        byte[] sessionId = new byte[16];
        new SecureRandom().nextBytes(sessionId);
        return sessionId;
    }

    @Implementation
    protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType, int keyType,
                                                HashMap<String, String> optionalParameters) {
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(request, "mData", init);
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        ReflectionHelpers.setField(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return request;
    }

    /** A plain request, for the stand-in server's refusing licence endpoint (danime.base_url points at it). */
    @Implementation
    protected MediaDrm.ProvisionRequest getProvisionRequest() {
        MediaDrm.ProvisionRequest request = ReflectionHelpers.callConstructor(MediaDrm.ProvisionRequest.class);
        ReflectionHelpers.setField(request, "mData", "stand-in-device".getBytes(StandardCharsets.US_ASCII));
        ReflectionHelpers.setField(request, "mDefaultUrl", System.getProperty("danime.base_url") + "/license?type=provisioning");
        return request;
    }

    @Implementation
    protected byte[] provideKeyResponse(byte[] scope, byte[] response) throws DeniedByServerException {
        throw new DeniedByServerException("the stand-in CDM accepts no licence");
    }
}
