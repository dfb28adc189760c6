package ini.dcm.mediaplayer.ibis;

/**
 * The player's options, filled from a PlayerConfiguration's settings (PlayerConfiguration
 * .getPlayerOptions) and read by the player, its DRM factory and QoE manager. Ints 0 and booleans
 * false mean "not set"; reset() brings every option back to that.
 */
public class PlayerOptions {
    public int startupBandwidth;
    public int maxBandwidth;
    public int minBandwidth;
    public int playbackBufferDuration;
    public int rebufferDuration;
    public int maxBufferDuration;
    public int minBufferDuration;
    public int livePresentationDelay;
    public boolean abrEnabled;
    public int networkRetryCount;
    public int networkRetryDuration;
    public boolean keyFrameOnlyModeEnabled;
    public int keyFrameOnlyModeSyncThreshold;
    public int keyFrameOnlyModeConsecutiveDrops;
    public int videoLaggingDelay;
    public int videoLaggingCount;
    public boolean nonIdrFramesAllowed;
    public boolean threadedVideoCodecEnabled;
    public boolean threadedAudioCodecEnabled;
    public boolean recoveringDeadAudioEnabled;
    public boolean useKeyRotation;
    public int startupMuteDuration;
    public boolean useSoftwarePlayReady;
    public int drmOfflineTimeReference;
    public boolean drmRealtimeExpiration;
    public int seekParameters;
    public String changeHostList;
    public boolean alwaysRidxPlaybackEnabled;
    public boolean excludeExcessiveResolution;
    public boolean checkStatus;
    public boolean retryCreateAudioTrackEnabled;
    public int retryCreateAudioTrackDuration;
    public boolean disable51Channel;
    public String qoeCoefficient;
    public boolean useNonSecureDecryption;
    public boolean forceWidevineL3;

    public void reset() {
        PlayerOptions defaults = new PlayerOptions();
        for (java.lang.reflect.Field field : PlayerOptions.class.getFields()) {
            try {
                field.set(this, field.get(defaults));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Called after each option is applied; the options hold no rule between them to check. */
    public void validate() {
    }
}
