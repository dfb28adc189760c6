// Stand-in for the IMA SDK (not served by any registry): the ad event, the event types the player
// handles, and the listener.
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {
    AdEventType getType();

    Ad getAd();

    enum AdEventType {
        CLICKED,
        COMPLETED,
        CONTENT_RESUME_REQUESTED,
        SKIPPED,
        STARTED
    }

    interface AdEventListener {
        void onAdEvent(AdEvent event);
    }
}
