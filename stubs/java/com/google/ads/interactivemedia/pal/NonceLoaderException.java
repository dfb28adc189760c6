// Stand-in for Google's PAL SDK (not served by any registry): a failed nonce load, its message ending
// in a three-digit code.
package com.google.ads.interactivemedia.pal;

public final class NonceLoaderException extends Exception {
    public NonceLoaderException(String message) {
        super(message);
    }
}
