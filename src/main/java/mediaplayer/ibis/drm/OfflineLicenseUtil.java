package mediaplayer.ibis.drm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.util.AmazonQuirks;
import com.google.android.exoplayer2.util.Util;

import ini.dcm.mediaplayer.MediaLog;
import app.playready.PlayReadyDrm;

import java.util.Map;
import java.util.UUID;

/**
 * Utility class to handle offline DRM.
 */
public class OfflineLicenseUtil {
    /**
     * Each stored license uses two entries: license URL to Base64 key set id, and Base64 key set
     * id to Base64 content.
     */
    private SharedPreferences prefs;
    private boolean offlineSupported;

    /**
     * Creates an instance of OfflineLicenseUtil.
     */
    public OfflineLicenseUtil(Context appContext) {
        // Offline support is computed once here and cached for the lifetime of the instance.
        offlineSupported = Util.isTv(appContext);
        prefs = appContext.getSharedPreferences("NEWIBIS_DRM_SETTINGS", Context.MODE_PRIVATE);
    }

    @RequiresApi(api = 18)
    private boolean isLicenseValid(ExoMediaDrm exoMediaDrm, byte[] offlineLicenseKeySetId) {
        try {
            Map<String, String> status = exoMediaDrm.queryKeyStatus(offlineLicenseKeySetId);
            String state = status.get("STATUS");
            if (state != null && state.equals("OK")) {
                return true;
            }
            String validLicense = status.get("valid_license");
            if (validLicense != null && !validLicense.equals("true")) {
                status.containsKey("license_start_time");
                return false;
            }
            return true;
        } catch (Exception e) {
            MediaLog.w("OfflineLicenseUtil", "failed to query key status " + e, e);
        }
        return false;
    }

    /**
     * Clears the stored licenses.
     */
    public void clearStoredLicenses() {
        // Removes every entry in this preferences file, both URL and content entries. apply writes
        // asynchronously.
        prefs.edit().clear().apply();
    }

    @RequiresApi(api = 18)
    private boolean restoreKeysFromStore(ExoMediaDrm exoMediaDrm,
                                         byte[] offlineLicenseKeySetId, byte[] licenseKey) {
        boolean success = false;
        // When no UUID is found, the whole licenseKey is passed to the restore call unchanged.
        UUID uuid = PsshAtomUtil.parseUuid(licenseKey);
        byte[] psshDataOnly = null;
        if (uuid != null) {
            psshDataOnly = PsshAtomUtil.parseSchemeSpecificData((licenseKey), uuid);
        }
        try {
            exoMediaDrm.restoreKeys(offlineLicenseKeySetId, psshDataOnly != null ? psshDataOnly :
                    licenseKey);
            // A restore that does not throw still fails unless the status check afterwards passes.
            if (isLicenseValid(exoMediaDrm, offlineLicenseKeySetId)) {
                success = true;
            }
        } catch (Exception e) {
            MediaLog.w("OfflineLicenseUtil", "failed to restore keys " + e, e);
        }
        return success;
    }

    /**
     * Checks whether offline license is supported for a given scheme and exoMediaDrm instance.
     *
     * @param contentScheme UUID provided by client for the content.
     * @param exoMediaDrm   exoMediaDrm instance in use.
     * @return the supported level for offline DRM.
     */
    public int checkOfflineSupport(@NonNull UUID contentScheme, @NonNull ExoMediaDrm exoMediaDrm) {
        // Any scheme other than PlayReady and Widevine yields 0. For PlayReady, a PlayReadyDrm instance yields 1
        // regardless of offlineSupported.
        if (C.PLAYREADY_UUID.equals(contentScheme)) {
            if (exoMediaDrm instanceof PlayReadyDrm) {
                return 1;
            }
            return (!isOfflineSupported() ? 2 : 0);
        }
        if (C.WIDEVINE_UUID.equals(contentScheme))
            return !AmazonQuirks.isFireTvDevice() ? 1 : 0;
        return 0;
    }

    /**
     * Restore a stored license.
     *
     * @param contentScheme UUID provided by client for the content.
     * @param exoMediaDrm   exoMediaDrm instance in use.
     * @param licenseKeySetId license key set id.
     * @param licenseKey license key.
     * @return true if restoreLicense is success; else false.
     */
    @RequiresApi(api = 18)
    public boolean restoreLicense(UUID contentScheme, ExoMediaDrm exoMediaDrm,
                                  byte[] licenseKeySetId, byte[] licenseKey) {
        if (licenseKeySetId == null) {
            return false;
        }
        // A result of 0 stops the restore before any store lookup.
        if (checkOfflineSupport(contentScheme, exoMediaDrm) == 0)
            return false;
        boolean success = false;
        // PlayReady with a FrameworkMediaDrm instance restores directly from licenseKey. Every other case looks up
        // the stored content.
        if (contentScheme.equals(C.PLAYREADY_UUID) &&
                exoMediaDrm instanceof FrameworkMediaDrm) {
            success = restoreKeysFromStore(exoMediaDrm, licenseKeySetId, licenseKey);
        } else {
            // loadLicense keys by Base64 of its argument, and storeLicense keys content by Base64
            // of the key set id. licenseKey must therefore equal the key set id that was passed to
            // storeLicense.
            byte[] licenseKeySetIdDrm = loadLicense(licenseKey);
            if (licenseKeySetIdDrm == null) {
                return false; // no match found, failure
            }

            try {
                exoMediaDrm.restoreKeys(licenseKeySetId, licenseKeySetIdDrm);
                success = true;
            } catch (Exception e) {
                MediaLog.w("OfflineLicenseUtil", "failed to restore keys: " + e, e);
            }
        }
        return success;
    }

    /**
     * @return boolean, if true offline is supported else false
     */
    public boolean isOfflineSupported() {
        return offlineSupported;
    }

    /**
     * Loads a license from store.
     *
     * @param content key under which the license was stored.
     * @return the stored license, or null if none is stored.
     */
    public byte[] loadLicense(byte[] content) {
        // NO_WRAP must match storeLicense so that the keys encode identically.
        String hash = Base64.encodeToString(content, Base64.NO_WRAP);
        String license = prefs.getString(hash, null);
        if (license == null) {
            return null;
        } else {
            return Base64.decode(license, Base64.NO_WRAP);
        }
    }

    /**
     * Stores a license to store.
     *
     * @param licenseUrl        key under which the encoded key set id is stored.
     * @param licenseKeySetId   License keysetid which is used to identify the license content
     * @param licenseKeyContent License content
     */
    public void storeLicense(String licenseUrl, byte[] licenseKeySetId,
                             byte[] licenseKeyContent) {
        // Both entries are applied together. Two URLs storing the same key set id share one
        // content entry, and the later write overwrites it. Removing either URL deletes that
        // shared entry.
        SharedPreferences.Editor edit = prefs.edit();
        String hash = Base64.encodeToString(licenseKeySetId, Base64.NO_WRAP);
        edit.putString(licenseUrl, hash);
        edit.putString(hash, Base64.encodeToString(licenseKeyContent, Base64.NO_WRAP));
        edit.apply();
    }

    /**
     * Removes a stored license.
     *
     * @param content key under which the license was stored.
     */
    public void removeLicense(String content) {
        // An unknown URL is a no-op. Otherwise both the URL entry and its content entry are
        // removed.
        String hash = prefs.getString(content, null);
        if (hash == null) return;
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(content);
        edit.remove(hash);
        edit.apply();
    }


}
