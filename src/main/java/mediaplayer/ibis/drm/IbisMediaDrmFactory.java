/*
 * Creates ExoMediaDrm instances, choosing between a PlayReadyDrm bound to a named device store and
 * the framework MediaDrm. The device-store path needs enableDeviceStore to have been called, a
 * PlayReady scheme, PlayReadyDrm support and PlayReadyDrm set up; failing any of these, the
 * framework instance is used. A device-store DRM receives the offline reference time and
 * expiration-check flag from PlayerOptions as string properties. If the framework cannot create
 * the scheme, a DummyExoMediaDrm is returned instead of throwing.
 */
package mediaplayer.ibis.drm;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaDrm;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DummyExoMediaDrm;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;

import crypto.Decryptor;
import ini.dcm.mediaplayer.ibis.MediaLog;
import ini.dcm.mediaplayer.ibis.PlayerOptions;
import app.playready.PlayReadyDrm;

import java.util.UUID;

/**
 * Creates the {@link ExoMediaDrm} for a scheme, using the device store DRM when it is enabled
 * and available.
 */
@TargetApi(19)
public class IbisMediaDrmFactory implements IbisDrmSessionManager.DrmFactory<Decryptor> {
    private final PlayerOptions config;
    /**
     * Set together with deviceStoreName by enableDeviceStore; until then only the framework path
     * runs.
     */
    private boolean deviceStoreEnabled;
    private String deviceStoreName;

    public IbisMediaDrmFactory(PlayerOptions config) {
        this.config = config;
        deviceStoreEnabled = false;
        deviceStoreName = null;
    }

    /**
     * Device store is used only when all three hold: enableDeviceStore was called, the scheme
     * equals PLAYREADY_UUID, and PlayReadyDrm reports support.
     */
    private boolean canUseDeviceStore(@NonNull UUID uuid) {
        return deviceStoreEnabled &&
                uuid.equals(C.PLAYREADY_UUID) &&
                PlayReadyDrm.isSupported();
    }

    /**
     * Returns this for chaining; must run before createMediaDrm for the device store to be used.
     */
    public IbisMediaDrmFactory enableDeviceStore(String deviceStoreName) {
        this.deviceStoreName = deviceStoreName;
        deviceStoreEnabled = true;
        return this;
    }

    @Override
    public ExoMediaDrm createMediaDrm(@NonNull Context context, @NonNull UUID uuid) {
        try {
            if (canUseDeviceStore(uuid)) {
                ExoMediaDrm drm = createDeviceStoreDrm(context, uuid, deviceStoreName);
                if (drm != null) {
                    // The 1000000L factor makes the product a long, so large values do not
                    // overflow int. Example: 5 gives "5000000", and zero or negative sends an
                    // empty string.
                    int time = config.drmOfflineTimeReference;
                    String timeStr = time > 0 ? Long.toString(1000000L * time) : "";
                    drm.setPropertyString("ReferenceTime", timeStr);
                    drm.setPropertyString("CheckExpiration", config.drmRealtimeExpiration ? "1" : "0");
                    return drm;
                }
            }
            // Reached when the device store is not usable or createDeviceStoreDrm returned null.
            return FrameworkMediaDrm.newInstance(uuid);
        } catch (UnsupportedDrmException e) {
            MediaLog.logDebug("IbisMediaDrmFactory",
                    "Failed to instantiate an exoMediaDrm for uuid" + uuid + ".");
            // The dummy lets callers proceed with an instance rather than handle the exception.
            return new DummyExoMediaDrm();
        }
    }

    @Override
    public boolean isUuidSupported(@NonNull UUID uuid) {
        // Can be true for PlayReady through the device store even when the platform does not
        // support the scheme.
        return MediaDrm.isCryptoSchemeSupported(uuid) || canUseDeviceStore(uuid);
    }

    private static ExoMediaDrm createDeviceStoreDrm(@NonNull Context context,
                                                    @NonNull UUID uuid,
                                                    @NonNull String deviceStoreName)
            throws UnsupportedDrmException {
        // Returns null when setup has not run, so createMediaDrm falls back to the framework
        // instance.
        if (PlayReadyDrm.isSetUp()) {
            PlayReadyDrm pr = PlayReadyDrm.newInstance(uuid);
            pr.setPropertyString("DeviceStoreName", deviceStoreName);
            return pr;
        } else {
            MediaLog.logError("IbisMediaDrmFactory", "DRM setup not called");
            return null;
        }
    }
}
