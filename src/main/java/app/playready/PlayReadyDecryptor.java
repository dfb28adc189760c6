package app.playready;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.C;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;

import crypto.Decryptor;

/**
 * Decryptor that forwards every call to a PlayReadyCryptoProxy built from the WRM header; decrypt
 * hands it the encrypted buffer as input and output as output.
 */
public final class PlayReadyDecryptor implements Decryptor {

    PlayReadyDecryptor(@NonNull byte[] wrmHeader) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        // A failure in creating the proxy propagates out of this constructor as one of the
        // declared exceptions.
        session = new PlayReadyCryptoProxy(C.PLAYREADY_UUID, wrmHeader);
    }

    @Override
    public void release() {
        session.release();
    }

    @Override
    public void decrypt(byte[] keyId, byte[] iv, int[] clearDataSize, int[] encryptedDataSize, int subsampleCount, ByteBuffer output, ByteBuffer encrypted) {
        session.decrypt(keyId, iv, clearDataSize, encryptedDataSize, subsampleCount, encrypted, output);
    }

    private final PlayReadyCryptoProxy session;

}
