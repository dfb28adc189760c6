package ini.dcm.mediaplayer.ibis;

import com.google.android.exoplayer2.C;

/**
 * The player's options, filled from a PlayerConfiguration's settings (PlayerConfiguration
 * .getPlayerOptions) and read by the player, its DRM factory and QoE manager. The bandwidths,
 * live delay and network retries are -1 when not set, the other numbers 0 and the switches false;
 * reset() brings every option back to that.
 */
public class PlayerOptions {
    public int startupBandwidth = -1;
    public int maxBandwidth = -1;
    public int minBandwidth = -1;
    public int playbackBufferDuration;
    public int rebufferDuration;
    public int maxBufferDuration;
    public int minBufferDuration;
    public int livePresentationDelay = -1;
    public boolean abrEnabled;
    public int networkRetryCount = -1;
    public int networkRetryDuration = -1;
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
    /** Read by the player only; no setting names them. */
    public boolean hdrEnabled;
    public boolean drmSessionOption;
    public int maxVideoWidth = Integer.MAX_VALUE;
    public int maxVideoHeight = Integer.MAX_VALUE;
    /** Where the next prepare() starts, in microseconds (C.TIME_UNSET: the default position). */
    public long startPositionUs = C.TIME_UNSET;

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
