package crypto;

import com.google.android.exoplayer2.decoder.CryptoConfig;

import java.nio.ByteBuffer;

/** A crypto object that decrypts samples itself, in software, instead of handing them to MediaCrypto. */
public interface Decryptor extends CryptoConfig {

    void release();

    void decrypt(byte[] keyId, byte[] iv, int[] clearDataSize, int[] encryptedDataSize, int subsampleCount, ByteBuffer output, ByteBuffer encrypted);
}
