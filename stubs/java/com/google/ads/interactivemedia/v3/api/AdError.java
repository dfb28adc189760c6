// Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3, not served by any registry): an ad
// error as the player reads it. The stand-in plays no ads, so none is ever raised.
package com.google.ads.interactivemedia.v3.api;

public final class AdError extends Exception {
    private final int errorCodeNumber;

    public AdError(int errorCodeNumber, String message) {
        super(message);
        this.errorCodeNumber = errorCodeNumber;
    }

    public int getErrorCodeNumber() {
        return errorCodeNumber;
    }
}
