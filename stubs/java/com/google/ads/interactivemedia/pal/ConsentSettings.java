// Stand-in for Google's PAL SDK (com.google.ads.interactivemedia.pal, not served by any registry):
// the user's consent settings handed to the nonce loader; the player sets none of them.
package com.google.ads.interactivemedia.pal;

public final class ConsentSettings {
    private ConsentSettings() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public ConsentSettings build() {
            return new ConsentSettings();
        }
    }
}
