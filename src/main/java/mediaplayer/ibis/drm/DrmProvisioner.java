/*
 * Provisions the device through a Widevine MediaDrm that exists only for this call. The MediaDrm
 * is created from the factory and given the origin. IbisHttpDrmCallback then fetches the response
 * using Config's user agent, which is null until Config.init has run.
 */
package mediaplayer.ibis.drm;

import android.content.Context;
import android.media.DeniedByServerException;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.io.IOException;

/** Provisions the device for Widevine ahead of playback. */
public final class DrmProvisioner {

    private DrmProvisioner() {}

    /** A provisioning server's refusal, or a request that fails, is thrown: the device stays unprovisioned. */
    public static void provision(Context context, IbisMediaDrmFactory factory, String origin) throws DeniedByServerException {
        ExoMediaDrm mediaDrm = factory.createMediaDrm(context, C.WIDEVINE_UUID);
        try {
            mediaDrm.setPropertyString("origin", origin);
            IbisHttpDrmCallback callback = new IbisHttpDrmCallback(
                    new DefaultHttpDataSource.Factory().setUserAgent(Config.getUserAgent()), origin);
            // A non-2xx reply makes the callback throw IOException, so only a successful body ever
            // reaches the CDM.
            mediaDrm.provideProvisionResponse(callback.executeProvisionRequest(C.WIDEVINE_UUID, mediaDrm.getProvisionRequest()));
        } catch (IOException e) {
            throw new DeniedByServerException("provisioning request failed: " + e);
        } finally {
            // Runs on success, on either exception and on any unchecked one, so the MediaDrm is
            // never left open.
            mediaDrm.release();
        }
    }
}
