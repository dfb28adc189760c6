/*
 * Adapts ExoPlayer's ExoMediaDrm interface to a PlayReady agent: sessions, key and provisioning
 * requests, key restore and properties are passed straight to one PlayReadyDrmBridge. Instances
 * come only from newInstance, which turns away any other scheme and reports a missing or failing
 * agent as UnsupportedDrmException. Samples are not decrypted through MediaCrypto:
 * createCryptoConfig hands out a PlayReadyDecryptor per session, the crypto type is a custom one
 * and no secure decoder is asked for. The object is reference counted, and the bridge is closed
 * when the last holder releases it. Whether the agent's directory was prepared is kept apart, in a
 * process-wide flag.
 */
package app.playready;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.DeniedByServerException;
import android.media.MediaCryptoException;
import android.media.MediaDrmException;
import android.media.NotProvisionedException;
import android.os.Build;
import android.os.PersistableBundle;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.decoder.CryptoConfig;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An {@link ExoMediaDrm} over the software PlayReady agent, reached through {@link
 * PlayReadyDrmBridge}. Samples are decrypted by {@link PlayReadyDecryptor}, not by MediaCrypto.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public final class PlayReadyDrm implements ExoMediaDrm {

    /** Set once the agent's directory has been prepared. */
    private static boolean setUp;

    /**
     * Every agent call goes through this bridge; it is closed once, when the reference count falls
     * to zero.
     */
    private final PlayReadyDrmBridge bridge;
    /**
     * Number of current holders, changed only under this object's lock in acquire and release.
     */
    private int referenceCount;

    private PlayReadyDrm(PlayReadyDrmBridge bridge) {
        this.bridge = bridge;
        // The creator holds the first reference, so a single release with no acquire closes the
        // bridge.
        referenceCount = 1;
    }

    /** True when the agent's classes are present. */
    public static boolean isSupported() {
        return PlayReadyDrmBridge.isAvailable();
    }

    /** True once {@link #prepareDrmPath} has run. */
    public static synchronized boolean isSetUp() {
        return setUp;
    }

    /** Creates the agent's directory, where its store lives. */
    public static synchronized void prepareDrmPath(Context context, String drmPath) throws IOException {
        File dir = new File(drmPath);
        // An existing directory is accepted as is, and mkdirs also creates missing parents; a
        // regular file at the path makes both checks fail and throws.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + drmPath);
        }
        // Set only after the directory exists, so a failed call leaves the flag as it was.
        setUp = true;
    }

    public static PlayReadyDrm newInstance(UUID uuid) throws UnsupportedDrmException {
        // Both checks run before any bridge is built, so a wrong scheme or absent agent classes
        // never reach the constructor.
        if (!C.PLAYREADY_UUID.equals(uuid) || !isSupported()) {
            throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
        }
        try {
            // A reflective or runtime failure in the bridge constructor comes back as an
            // instantiation error carrying the cause.
            return new PlayReadyDrm(new PlayReadyDrmBridge());
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new UnsupportedDrmException(UnsupportedDrmException.REASON_INSTANTIATION_ERROR, e);
        }
    }

    @Override
    public void setOnEventListener(@Nullable OnEventListener listener) {
        // The wrapper puts this PlayReadyDrm in as the event source; with a null listener, events
        // from the bridge are dropped.
        bridge.setEventListener((sessionId, event, extra, data) -> {
            if (listener != null) {
                listener.onEvent(this, sessionId, event, extra, data);
            }
        });
    }

    /** The agent's key status changes are not bridged. */
    @Override
    public void setOnKeyStatusChangeListener(@Nullable OnKeyStatusChangeListener listener) {
    }

    /** The agent's expiration updates are not bridged. */
    @Override
    public void setOnExpirationUpdateListener(@Nullable OnExpirationUpdateListener listener) {
    }

    @Override
    public byte[] openSession() throws MediaDrmException {
        return bridge.openSession();
    }

    @Override
    public void closeSession(byte[] sessionId) {
        bridge.closeSession(sessionId);
    }

    /** Builds the request from the first scheme data, which carries the PlayReady header. */
    @Override
    public KeyRequest getKeyRequest(byte[] scope, @Nullable List<DrmInitData.SchemeData> schemeDatas, int keyType,
                                    @Nullable HashMap<String, String> optionalParameters) throws NotProvisionedException {
        // Only the first scheme data is used; a null or empty list gives the bridge null init data
        // and a null mime type.
        DrmInitData.SchemeData schemeData = schemeDatas == null || schemeDatas.isEmpty() ? null : schemeDatas.get(0);
        byte[] init = schemeData == null ? null : schemeData.data;
        String mimeType = schemeData == null ? null : schemeData.mimeType;
        return bridge.createKeyRequest(scope, init, mimeType, keyType, optionalParameters);
    }

    @Override
    public byte[] provideKeyResponse(byte[] scope, byte[] response) {
        return bridge.provideKeyResponse(scope, response);
    }

    @Override
    public ProvisionRequest getProvisionRequest() {
        return bridge.getProvisionRequest();
    }

    @Override
    public void provideProvisionResponse(byte[] response) throws DeniedByServerException {
        bridge.provideProvisionResponse(response);
    }

    /** The agent reports licences through {@link #getLicense}, not as key status. */
    @Override
    public Map<String, String> queryKeyStatus(byte[] sessionId) {
        return Collections.emptyMap();
    }

    /** Decryption is done in software. */
    @Override
    public boolean requiresSecureDecoder(byte[] sessionId, String mimeType) {
        return false;
    }

    @Override
    public synchronized void acquire() {
        referenceCount++;
    }

    @Override
    public synchronized void release() {
        // Pre-decrement: from 1, release reaches 0 and closes the bridge; a further release takes
        // the count below zero and does not close it again.
        if (--referenceCount == 0) {
            bridge.close();
        }
    }

    @Override
    public void restoreKeys(byte[] sessionId, byte[] keySetId) {
        bridge.restoreKeys(sessionId, keySetId);
    }

    @Override
    @Nullable
    public PersistableBundle getMetrics() {
        // No metrics are reported for the agent.
        return null;
    }

    @Override
    public String getPropertyString(String propertyName) {
        return bridge.getPropertyString(propertyName);
    }

    @Override
    public byte[] getPropertyByteArray(String propertyName) {
        return bridge.getPropertyByteArray(propertyName);
    }

    @Override
    public void setPropertyString(String propertyName, String value) {
        bridge.setPropertyString(propertyName, value);
    }

    @Override
    public void setPropertyByteArray(String propertyName, byte[] value) {
        bridge.setPropertyByteArray(propertyName, value);
    }

    @Override
    public CryptoConfig createCryptoConfig(byte[] sessionId) throws MediaCryptoException {
        try {
            // A new decryptor is made on each call, bound to the session id; its failure turns
            // into a MediaCryptoException whose message holds the exception text, with no cause
            // attached.
            return new PlayReadyDecryptor(sessionId);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new MediaCryptoException("cannot create the PlayReady decryptor: " + e);
        }
    }

    @Override
    public int getCryptoType() {
        // A crypto type outside the framework's own, marking configs from this object as the
        // software decryptor instead of a MediaCrypto.
        return C.CRYPTO_TYPE_CUSTOM_BASE;
    }

    /**
     * Licence handling beyond ExoMediaDrm, keyed by key id and passed to the bridge; this is how
     * licences are read, as queryKeyStatus stays empty.
     */
    public MediaLicenseWrapper getLicense(byte[] keyId) {
        return bridge.getLicense(keyId);
    }

    public void deleteLicense(byte[] keyId) {
        bridge.deleteLicense(keyId);
    }

    public void cleanup() {
        bridge.cleanup();
    }

    public void deleteStorageFile() {
        bridge.deleteStorageFile();
    }
}
