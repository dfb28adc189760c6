/*
 * Immutable record of one media load: its period index, window sequence number as a string, media
 * start and end times, bytes loaded and load duration. The constructor sets all six fields and
 * each getter returns one unchanged.
 */
package ini.dcm.mediaplayer;

import androidx.annotation.NonNull;

public class LoadPerformanceInformation {

    private final long periodIndex;
    @NonNull
    private final String windowSequenceNumberValue;
    private final long mediaStartTimeMs;
    private final long mediaEndTimeMs;
    private final long bytesLoaded;
    private final long loadDurationMs;

    /**
     * Values are stored exactly as given with no range checks, so a zero duration or an end time
     * before the start time reaches the getters unchanged.
     */
    public LoadPerformanceInformation(long periodIndex, @NonNull String windowSequenceNumberValue, long mediaStartTimeMs, long mediaEndTimeMs, long bytesLoaded, long loadDurationMs) {
        this.periodIndex = periodIndex;
        this.windowSequenceNumberValue = windowSequenceNumberValue;
        this.mediaStartTimeMs = mediaStartTimeMs;
        this.mediaEndTimeMs = mediaEndTimeMs;
        this.bytesLoaded = bytesLoaded;
        this.loadDurationMs = loadDurationMs;
    }

    public long getBytesLoaded() {
        return bytesLoaded;
    }

    public long getLoadDurationMs() {
        return loadDurationMs;
    }

    public long getMediaEndTimeMs() {
        return mediaEndTimeMs;
    }

    public long getMediaStartTimeMs() {
        return mediaStartTimeMs;
    }

    public long getPeriodIndex() {
        return periodIndex;
    }

    @NonNull
    public String getWindowSequenceNumberValue() {
        return windowSequenceNumberValue;
    }
}
