package mediaplayer.ibis.drm;

import java.util.UUID;

/**
 * Callbacks from IbisDrmSessionManager. When acquireSession raises an error, it is posted to the
 * handler given to Builder.setEventListener, not run on the caller's thread.
 */
public interface DrmEventListener {
    /**
     * Called when the manager starts loading the keys for a given {@link UUID}.
     */
    void onDrmKeysLoadStarted(UUID drmScheme);

    /**
     * Called each time keys are loaded.
     */
    void onDrmKeysLoaded(UUID drmScheme, KeyResponseInfo info);

    /**
     * Called each time a drm error occurs.
     */
    void onDrmSessionManagerError(Exception e, KeyResponseInfo info, boolean mediaDrmError);

    /**
     * Called each time offline keys are restored.
     */
    void onDrmKeysRestored();

    /**
     * Called each time offline keys are removed.
     */
    void onDrmKeysRemoved();

    void onDrmKeyRequest(byte []  keyRequestData);
}
