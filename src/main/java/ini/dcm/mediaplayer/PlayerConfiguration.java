/*
 * Holds player settings as a string-keyed map of boxed values and turns them into a PlayerOptions
 * object. Callers store values with setBoolean, setInt or setString under the KEY_ constants, and
 * the typed getters check the stored object's class through validateValueType before casting.
 * getPlayerOptions builds a fresh PlayerOptions, resets it and copies each recognised key into its
 * matching field, converting two second-based values to milliseconds. One key instead writes a
 * static ExoPlayer library flag by reflection, and keys without a case are ignored.
 */
package ini.dcm.mediaplayer;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.ExoPlayerLibraryInfo;

import ini.dcm.mediaplayer.ibis.PlayerOptions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PlayerConfiguration {
    public static final String KEY_NON_IDR_FRAMES_ALLOWED = "NON_IDR_FRAMES_ALLOWED";

    public static final String KEY_USE_SOFTWARE_PLAYREADY = "USE_SOFTWARE_PLAYREADY";

    public static final String KEY_SEEK_PARAMETERS = "SEEK_PARAMETERS";

    public static final String KEY_KEY_FRAME_ONLY_MODE_ENABLED = "KEY_FRAME_ONLY_MODE_ENABLED";     // boolean

    public static final String KEY_LIVE_PRESENTATION_DELAY = "LIVE_PRESENTATION_DELAY"; // <unsigned int>, target offset from the live edge for live streams.

    public static final String KEY_NETWORK_RETRY_COUNT = "NETWORK_RETRY_COUNT"; // <unsigned_int>, number of network retries.
    
    public static final String KEY_FORCE_WIDEVINE_L3 = "FORCE_WIDEVINE_L3";        // boolean
    public static final String KEY_EXCLUDE_EXCESSIVE_RESOLUTION = "EXCLUDE_EXCESSIVE_RESOLUTION"; // <boolean>
    public static final String KEY_DRM_OFFLINE_TIME_REFERENCE = "DRM_OFFLINE_TIME_REFERENCE";           // <unsigned int>
    public static final String KEY_DRM_ORIGIN = "DRM_ORIGIN";
    public static final String KEY_RETRY_CREATE_AUDIOTRACK_DURATION = "RETRY_CREATE_AUDIOTRACK_DURATION";
    public static final String KEY_ENABLE_RETRY_CREATE_AUDIOTRACK = "ENABLE_RETRY_CREATE_AUDIOTRACK";
    public static final String KEY_USE_NON_SECURE_DECRYPTION = "USE_NON_SECURE_DECRYPTION";
    public final static String KEY_ENABLE_THREADED_AUDIO_CODEC = "ENABLE_THREADED_AUDIO_CODEC";
    public static final String KEY_DISABLE_5_1_CHANNEL = "DISABLE_5_1_CHANNEL";
    public static final String KEY_CHANGE_HOST_LIST = "CHANGE_HOST_LIST";
    public static final String KEY_DRM_REALTIME_EXPIRATION = "DRM_REALTIME_EXPIRATION";
    public static final String KEY_ENABLE_THREADED_VIDEO_CODEC = "ENABLE_THREADED_VIDEO_CODEC";
    public static final String KEY_STARTUP_MUTE_DURATION = "STARTUP_MUTE_DURATION";
    public static final String KEY_USE_KEY_ROTATION = "USE_KEY_ROTATION"; //  boolean 支援license-rotation
    public static final String KEY_ENABLE_RECOVERING_DEAD_AUDIO = "ENABLE_RECOVERING_DEAD_AUDIO";
    public static final String KEY_KEY_FRAME_ONLY_MODE_SYNC_THRESHOLD = "KEY_FRAME_ONLY_MODE_SYNC_THRESHOLD";          // int, unit: second.
    public static final String KEY_QOE_COEFFICIENT = "KEY_QOE_COEFFICIENT";
    public static final String KEY_MAX_BUFFER_DURATION = "MAX_BUFFER_DURATION";                 // <unsigned int>, maximum buffered duration
    public static final String KEY_MAX_BANDWIDTH = "MAX_BANDWIDTH";         // <unsigned int>
    public static final String KEY_ABR_ENABLED = "ABR_ENABLED";                         // <boolean>
    public static final String KEY_MIN_BUFFER_DURATION = "MIN_BUFFER_DURATION";                 // <unsigned int>, minimum buffered duration
    public static final String KEY_KEY_FRAME_ONLY_MODE_CONSECUTIVE_DROPS = "KEY_FRAME_ONLY_MODE_CONSECUTIVE_DROPS"; // int
    public static final String KEY_ASSERTIONS_ENABLED = "ASSERTIONS_ENABLED";
   public static final String KEY_MIN_BANDWIDTH = "MIN_BANDWIDTH";          // <unsigned int>
    public final static String KEY_ENABLE_ALWAYS_RIDX_PLAYBACK = "ENABLE_ALWAYS_RIDX_PLAYBACK";
    public static final String KEY_VIDEO_LAGGING_DELAY = "VIDEO_LAGGING_DELAY"; // <signed int>, unit: sec. 設定影像偵測延時的長度門檻
    public static final String KEY_PLAYBACK_BUFFER_DURATION = "PLAYBACK_BUFFER_DURATION";   // <unsigned int>
    public static final String KEY_NETWORK_RETRY_DURATION = "NETWORK_RETRY_DURATION"; // <unsigned int>, each retry period
    public static final String KEY_VIDEO_LAGGING_COUNT = "VIDEO_LAGGING_COUNT";  // <unsigned int>, 設定影像偵測延時的次數門檻
    public static final String KEY_STARTUP_BANDWIDTH = "STARTUP_BANDWIDTH";
    public static final String KEY_REBUFFER_DURATION = "REBUFFER_DURATION";
    @Deprecated
    public static final String KEY_ENABLE_DVR_START_OVER = "ENABLE_DVR_START_OVER";

    /**
     * Values meant for KEY_SEEK_PARAMETERS; applyPlayerOptions copies the stored int into
     * seekParameters without checking it against these four.
     */
    public static final int SEEK_PARAMETERS_EXACT = 1;
    public static final int SEEK_PARAMETERS_CLOSEST_SYNC = 2;
    public static final int SEEK_PARAMETERS_PREVIOUS_SYNC = 3;
    public static final int SEEK_PARAMETERS_NEXT_SYNC = 4;

    /**
     * One boxed value per key; a later set under the same key replaces the earlier one whatever
     * its type, so setInt after setBoolean makes getBoolean throw.
     */
    private final Map<String, Object> settings;

    // type: 1 boolean, 2 byte, 3 char, 4 short, 5 int, 6 long, 7 double, 8 String, 9 byte[]
    private void validateValueType(String key, int type, Object value) {
        // Null is checked before the type code, so a missing key fails with IllegalStateException
        // even if the code itself is invalid.
        if (value == null)
            throw new IllegalStateException("value for key " + key + " is null");

        boolean mismatch;

        // getBoolean passes 1, getInt passes 5 and getString passes 8.
        switch(type) {
        case 1:  mismatch = !(value instanceof Boolean); break;
        case 2:  mismatch = !(value instanceof Byte); break;
        case 3:  mismatch = !(value instanceof Character); break;
        case 4:  mismatch = !(value instanceof Short); break;
        case 5:  mismatch = !(value instanceof Integer); break;
        case 6:  mismatch = !(value instanceof Long); break;
        case 7:  mismatch = !(value instanceof Double); break;
        case 8:  mismatch = !(value instanceof String); break;
        case 9:  mismatch = !(value instanceof  byte[]); break;
        default:
            // An unknown code fails with IllegalArgumentException, unlike a null or mismatched
            // value, which give IllegalStateException.
            throw new IllegalArgumentException("invalid type for " + key + " " + value.getClass());
        }

        if (mismatch)
            throw new IllegalStateException("value for key " + key + " is not match");
    }

    public boolean contains(String key) {
        return settings.containsKey(key);
    }

    /**
     * Never throws: a missing or null value gives "(null)", a byte[] holding 1 and 2 gives "[1,
     * 2]", and any other object uses its toString, so Boolean true gives "true".
     */
    public String getAsString(String key) {
        Object value = settings.get(key);
        if (value == null)
            return "(null)";
        if (value instanceof String)
            return (String) value;
        if (value instanceof byte[])
            return Arrays.toString((byte[])value);
        return value.toString();
    }

    /**
     * Throws IllegalStateException when the key is missing or holds a non-Boolean, for example
     * after setInt under the same key.
     */
    public boolean getBoolean(String key) {
        Object value = settings.get(key);
        validateValueType(key, 1, value);
        // Unboxing cast that validateValueType has already cleared.
        return (boolean) value;
    }

    /**
     * Accepts only an Integer; a value set through setString, even one that reads as a number,
     * fails the type check.
     */
    public int getInt(String key) {
        Object value = settings.get(key);
        validateValueType(key, 5, value);
        return ((Integer) value).intValue();
    }

    /**
     * Each call builds a new PlayerOptions, so settings changed later do not reach options
     * returned earlier.
     */
    public @NonNull PlayerOptions getPlayerOptions() {
        return applyPlayerOptions(new PlayerOptions());
    }

    public String getString(String key) {
        Object value = settings.get(key);
        validateValueType(key, 8, value);
        return (String) value;
    }

    /**
     * Returns the HashMap's key view rather than a copy, so removing from it removes settings, and
     * adding keys while iterating it breaks the iteration.
     */
    public Set<String> keySet() {
        return settings.keySet();
    }

    /**
     * After removal, applyPlayerOptions leaves the matching field at its reset default.
     */
    public void remove(String key) {
        settings.remove(key);
    }

    public void setBoolean(String key, boolean val) {
        settings.put(key, Boolean.valueOf(val));
    }

    public void setInt(String key, int val) {
        settings.put(key, Integer.valueOf(val));
    }

    /**
     * A null val is stored as a null entry: contains then reports true, getAsString gives "(null)"
     * and getString throws IllegalStateException.
     */
    public void setString(String key, String val) {
        settings.put(key, val);
    }
    public PlayerConfiguration() {
        // Initializer runs on every construction, before the map is created.
        Initializer.initialize();

        settings = new HashMap<>();
    }
    private @NonNull PlayerOptions applyPlayerOptions(final @NonNull PlayerOptions playerOptions) {
        // Reset first so fields with no key return to PlayerOptions defaults instead of keeping
        // values from an earlier use of the same object.
        playerOptions.reset();
        // Keys are visited in HashMap order, which is unspecified; each case writes its own field,
        // and the order decides which fields are already set each time validate runs.
        for (String key : keySet()) {
            try {
                switch (key) {
                    case PlayerConfiguration.KEY_STARTUP_BANDWIDTH:
                        playerOptions.startupBandwidth = getInt(key);
                        break;
                    case PlayerConfiguration.KEY_MAX_BANDWIDTH:
                        playerOptions.maxBandwidth = getInt(key);
                        break;
                    case PlayerConfiguration.KEY_MIN_BANDWIDTH:
                        playerOptions.minBandwidth = getInt(key);
                        break;
                    case PlayerConfiguration.KEY_PLAYBACK_BUFFER_DURATION:
                        playerOptions.playbackBufferDuration = getInt(key);
                        break;
                    case PlayerConfiguration.KEY_REBUFFER_DURATION:
                        playerOptions.rebufferDuration = getInt(key);
                        break;
                    case PlayerConfiguration.KEY_MAX_BUFFER_DURATION:
                        playerOptions.maxBufferDuration = getInt(key);
                        break;
                    case PlayerConfiguration.KEY_MIN_BUFFER_DURATION:
                        playerOptions.minBufferDuration = getInt(key);
                        break;
                    case PlayerConfiguration.KEY_LIVE_PRESENTATION_DELAY:
                        playerOptions.livePresentationDelay = getInt(key);
                        break;
                    case PlayerConfiguration.KEY_ABR_ENABLED:
                        playerOptions.abrEnabled = getBoolean(key);
                        break;
                    case PlayerConfiguration.KEY_NETWORK_RETRY_COUNT:
                        playerOptions.networkRetryCount = getInt(key);
                        break;
                    case PlayerConfiguration.KEY_NETWORK_RETRY_DURATION:
                        playerOptions.networkRetryDuration = getInt(key);
                        break;

                    case PlayerConfiguration.KEY_KEY_FRAME_ONLY_MODE_ENABLED:
                        playerOptions.keyFrameOnlyModeEnabled = getBoolean(key);
                        break;
                    case PlayerConfiguration.KEY_KEY_FRAME_ONLY_MODE_SYNC_THRESHOLD:
                        // Stored in seconds and copied as milliseconds, so 2 becomes 2000; the
                        // product is an int, so values above 2147483 seconds wrap around.
                        playerOptions.keyFrameOnlyModeSyncThreshold = 1000 * getInt(key); // ms
                        break;
                    case PlayerConfiguration.KEY_KEY_FRAME_ONLY_MODE_CONSECUTIVE_DROPS:
                        playerOptions.keyFrameOnlyModeConsecutiveDrops = getInt(key);
                        break;
                    case PlayerConfiguration.KEY_VIDEO_LAGGING_DELAY:
                        // Non-negative seconds become milliseconds (3 becomes 3000), while a
                        // negative value such as -1 is passed through unscaled.
                        int delay = getInt(key);
                        if (delay >= 0) { // ms
                            delay *= 1000;
                        }
                        playerOptions.videoLaggingDelay = delay;
                        break;
                    case PlayerConfiguration.KEY_VIDEO_LAGGING_COUNT:
                        playerOptions.videoLaggingCount = getInt(key);
                        break;
                    case PlayerConfiguration.KEY_NON_IDR_FRAMES_ALLOWED:
                        playerOptions.nonIdrFramesAllowed = getBoolean(key);
                        break;
                    case PlayerConfiguration.KEY_ENABLE_THREADED_VIDEO_CODEC:
                        playerOptions.threadedVideoCodecEnabled = getBoolean(key); break;
                    case PlayerConfiguration.KEY_ENABLE_THREADED_AUDIO_CODEC:
                        playerOptions.threadedAudioCodecEnabled = getBoolean(key); break;
                    case PlayerConfiguration.KEY_ENABLE_RECOVERING_DEAD_AUDIO:
                        playerOptions.recoveringDeadAudioEnabled = getBoolean(key); break;
                    case PlayerConfiguration.KEY_USE_KEY_ROTATION:
                        playerOptions.useKeyRotation = getBoolean(key); break;
                    case PlayerConfiguration.KEY_STARTUP_MUTE_DURATION:
                        playerOptions.startupMuteDuration = getInt(key); break;
                    case PlayerConfiguration.KEY_USE_SOFTWARE_PLAYREADY:
                        playerOptions.useSoftwarePlayReady = getBoolean(key); break;
                    case PlayerConfiguration.KEY_DRM_OFFLINE_TIME_REFERENCE:
                        playerOptions.drmOfflineTimeReference = getInt(key); break;
                    case PlayerConfiguration.KEY_DRM_REALTIME_EXPIRATION:
                        playerOptions.drmRealtimeExpiration = getBoolean(key); break;
                    case PlayerConfiguration.KEY_SEEK_PARAMETERS:
                        playerOptions.seekParameters = getInt(key); break;
                    case PlayerConfiguration.KEY_CHANGE_HOST_LIST:
                        playerOptions.changeHostList = getString(key); break;
                    case PlayerConfiguration.KEY_ENABLE_ALWAYS_RIDX_PLAYBACK:
                        playerOptions.alwaysRidxPlaybackEnabled = getBoolean(key); break;

                    case PlayerConfiguration.KEY_EXCLUDE_EXCESSIVE_RESOLUTION:
                        playerOptions.excludeExcessiveResolution = getBoolean(key); break;

                    // A key with no KEY_ constant in this class, matched by its literal name.
                    case "CHECK_STATUS":
                        playerOptions.checkStatus = getBoolean(key); break;
                    case PlayerConfiguration.KEY_ENABLE_RETRY_CREATE_AUDIOTRACK:
                        playerOptions.retryCreateAudioTrackEnabled = getBoolean(key); break;
                    case PlayerConfiguration.KEY_RETRY_CREATE_AUDIOTRACK_DURATION:
                        playerOptions.retryCreateAudioTrackDuration = getInt(key); break;
                    case PlayerConfiguration.KEY_DISABLE_5_1_CHANNEL:
                        playerOptions.disable51Channel = getBoolean(key); break;
                    case PlayerConfiguration.KEY_QOE_COEFFICIENT:
                        playerOptions.qoeCoefficient = getString(key); break;

                    case PlayerConfiguration.KEY_ASSERTIONS_ENABLED:
                        try {
                            // Writes the static ASSERTIONS_ENABLED field of ExoPlayerLibraryInfo
                            // through reflection with a null target, so it changes the flag for
                            // every user of that class, and nothing is stored in playerOptions for
                            // this key.
                            ExoPlayerLibraryInfo.class.getDeclaredField("ASSERTIONS_ENABLED").set(null, getBoolean(key));
                            MediaLog.d("PlayerConfiguration", "ExoPlayerLibraryInfo.ASSERTIONS_ENABLED = " + ExoPlayerLibraryInfo.ASSERTIONS_ENABLED);
                        } catch (Exception ex) {
                            MediaLog.d("PlayerConfiguration", "set AssertionsEnabled failed");
                            ex.printStackTrace();
                        }
                        break;

                    case KEY_USE_NON_SECURE_DECRYPTION:
                        playerOptions.useNonSecureDecryption = getBoolean(key);
                        break;
                    case KEY_FORCE_WIDEVINE_L3:
                        playerOptions.forceWidevineL3 = getBoolean(key);
                        break;
                    // Keys without a case, such as KEY_DRM_ORIGIN, are skipped but stay in the map
                    // and in keySet.
                    default:
                        break;
                }
            } catch (final ClassCastException ex) {
                throw new IllegalArgumentException("invalid class type for " + key, ex);
            }
            // Runs inside the loop, once after each key is applied, so it can see a partly applied
            // set; with an empty map it never runs.
            playerOptions.validate();
        }
        return playerOptions;
    }
}
