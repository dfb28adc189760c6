/*
 * Wraps a PlayReadyMediaCrypto instance behind reflection so that a missing or broken class
 * surfaces as an exception rather than a link error. The constructor resolves the class, its
 * (UUID, byte[]) constructor, a nine-argument decrypt and a release method, then creates the
 * instance; decrypt and release call those handles on it. isSupported tests once per process
 * whether the class loads and caches the answer in a static field. Failures of reflection itself
 * become IllegalStateException, while exceptions thrown inside the target are unwrapped from
 * InvocationTargetException first.
 */
package app.playready;

import android.annotation.TargetApi;

import androidx.annotation.NonNull;

import com.lantalia.playready.android.PlayReadyMediaCrypto;

import ini.dcm.mediaplayer.ibis.MediaLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.UUID;

@TargetApi(19)
final class PlayReadyCryptoProxy {
    private Method releaseMethod;
    private Method decryptMethod;
    private Constructor cryptoConstructor;
    private Object mediaCrypto;
    /**
     * Null means not yet checked; the synchronized static method makes the first check and its
     * cached result consistent across threads.
     */
    private static Boolean supported;

    public PlayReadyCryptoProxy(@NonNull UUID schemeUuid,
                                @NonNull byte[] sessionId) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        try {
            Class<?> clazz = PlayReadyMediaCrypto.class;
            // Forces the PlayReady class to load and initialize.
            Class.forName(clazz.getName());
            cryptoConstructor = clazz.getConstructor(UUID.class, byte[].class);
            decryptMethod = clazz.getMethod("decrypt", byte[].class, byte[].class, int[].class, int[].class, int.class, ByteBuffer.class, int.class, ByteBuffer.class, int.class);
            releaseMethod = clazz.getMethod("release");
        } catch (ClassNotFoundException | NoSuchMethodException | NoClassDefFoundError e) {
            MediaLog.logDebug("CryptoProxy", "Failed to load PlayReadyMediaDrm: " + e);
            // InstantiationException has no cause-taking constructor, so the cause is attached
            // with initCause, and its Throwable return value needs the cast back.
            throw (InstantiationException) new InstantiationException("Failed to load PlayReadyMediaDrm: " + e).initCause(e);
        }
        // This sits outside the try, so a failing constructor propagates as the declared
        // IllegalAccessException, InstantiationException or InvocationTargetException.
        mediaCrypto = cryptoConstructor.newInstance(schemeUuid, sessionId);
    }

    static synchronized boolean isSupported() {
        if (supported == null) {
            try {
                // Forces the PlayReady class to load and initialize.
                Class.forName(PlayReadyMediaCrypto.class.getName());
                supported = true;
            } catch (ClassNotFoundException | NoClassDefFoundError e) {
                supported = false;
            }
        }
        return supported;
    }

    public final void decrypt(byte[] key, byte[] iv, int[] clearSizes, int[] encryptedSizes, int length, ByteBuffer in, ByteBuffer out) {
        try {
            // Both buffer offsets are fixed at 0, so input and output always start at the buffer's
            // index 0.
            decryptMethod.invoke(mediaCrypto, key, iv, clearSizes, encryptedSizes, length, in, 0, out, 0);
        } catch (NullPointerException | IllegalAccessException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            // IllegalStateException and IllegalArgumentException from the target are rethrown
            // unchanged; any other cause, checked ones included, is wrapped in
            // IllegalStateException.
            if (cause instanceof IllegalStateException) {
                throw (IllegalStateException) cause;
            } else if (cause instanceof IllegalArgumentException) {
                throw (IllegalArgumentException) cause;
            } else {
                throw new IllegalStateException("unhandled exception " + cause, cause);
            }
        }
    }

    public final void release() {
        try {
            releaseMethod.invoke(mediaCrypto);
        } catch (NullPointerException | IllegalAccessException e) {
            throw new IllegalStateException("failed to invoke DRM method", e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            // Unlike decrypt, every exception thrown by the target is wrapped, even an
            // IllegalStateException.
            throw new IllegalStateException("unhandled exception " + cause, cause);
        }
    }
}
