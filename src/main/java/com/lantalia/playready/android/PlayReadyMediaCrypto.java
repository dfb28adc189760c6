/*
 * Java side of a native decryptor bound to one PlayReady DRM session. The constructor sets up
 * native state for the session ID and keeps a session handle from the matching PlayReadyMediaDrm.
 * decrypt forwards each buffer to native code, and release frees the native state before returning
 * the handle to that DRM instance.
 */
package com.lantalia.playready.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.UUID;

public class PlayReadyMediaCrypto {
    private static final UUID PLAYREADY_UUID = new UUID(-7348484286925749626L, -6083546864340672619L);
    public static final int DEFAULT_FLAGS = 0;
    @Nullable
    private final PlayReadyMediaDrm.SessionHandle drmSession;
    private long nativeContext;
    private final byte[] sessionId;

    private native void native_release();

    private native void native_setup(@NonNull byte[] sessionId);

    static native void native_init();

    /**
     * Any UUID other than PLAYREADY_UUID is rejected with IllegalArgumentException before native
     * code runs. native_setup runs before the DRM lookup, so a missing DRM instance throws only
     * after native setup.
     */
    public PlayReadyMediaCrypto(@NonNull UUID uuid, @NonNull byte[] sessionId) {
        if (uuid.equals(PLAYREADY_UUID)) {
            native_setup(sessionId);
            this.sessionId = sessionId;
            PlayReadyMediaDrm drm = PlayReadyMediaDrm.fromSessionId(sessionId);
            if (drm != null) {
                this.drmSession = drm.getSessionHandle(sessionId);
                return;
            }
            throw new IllegalStateException("no DRM instance that matches to the session ID");
        }
        throw new IllegalArgumentException("Unsupported UUID " + uuid);
    }

    public void decrypt(byte[] keyId, byte[] iv, int[] clearDataSizes, int[] encryptedDataSizes, int subsampleCount, ByteBuffer input, int inputOffset, ByteBuffer output, int outputOffset) {
        _decryptBuffer(keyId, iv, clearDataSizes, encryptedDataSizes, subsampleCount, input, inputOffset, output, outputOffset);
    }

    private native int _decryptBuffer(byte[] keyId, byte[] iv, int[] clearDataSizes, int[] encryptedDataSizes, int subsampleCount, ByteBuffer input, int inputOffset, ByteBuffer output, int outputOffset);

    @Override
    protected void finalize() {
        native_release();
    }

    /**
     * native_release runs first, so if no DRM instance matches the session ID the exception is
     * thrown after native state is already freed; a null handle skips the handle release.
     */
    public void release() {
        native_release();
        PlayReadyMediaDrm drm = PlayReadyMediaDrm.fromSessionId(this.sessionId);
        if (drm != null) {
            PlayReadyMediaDrm.SessionHandle sessionHandle = this.drmSession;
            if (sessionHandle != null) {
                drm.releaseSessionHandle(sessionHandle);
                return;
            }
            return;
        }
        throw new IllegalStateException("no DRM instance that matches to the session ID");
    }
}
