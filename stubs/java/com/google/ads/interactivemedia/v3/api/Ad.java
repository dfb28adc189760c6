// Stand-in for the IMA SDK (not served by any registry): an ad as the player reads it.
package com.google.ads.interactivemedia.v3.api;

public interface Ad {
    String getAdId();
}
