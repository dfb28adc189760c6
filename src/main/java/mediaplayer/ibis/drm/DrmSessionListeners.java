/*
 * Static hooks for DRM session acquire and release events; both bodies are empty.
 */
package mediaplayer.ibis.drm;

public final class DrmSessionListeners {

    public static void onSessionAcquired(DrmEventListener mDrmEventListener) {
    }

    public static void onSessionReleased(DrmEventListener mDrmEventListener) {
    }
}
