package ini.dcm.mediaplayer.ibis.qoe;

import java.util.List;

/**
 * The playback-started QoE event as QoeScore reads it (Gson bean): device type, the audio and
 * video tracks, the startup time in ms and the event's timestamp in seconds.
 */
class PlaybackStarted {
    private DeviceInfo deviceInfo;
    private List<Track> tracks;
    private long startupTime;
    private int timestamp;

    DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    List<Track> getTracks() {
        return tracks;
    }

    long getStartupTime() {
        return startupTime;
    }

    int getTimestamp() {
        return timestamp;
    }
}

class DeviceInfo {
    private String deviceType;

    String getDeviceType() {
        return deviceType;
    }
}

class Track {
    String type;
    long id;
}
