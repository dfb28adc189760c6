package ini.dcm.mediaplayer.ibis.qoe;

import java.util.Collections;
import java.util.List;

/**
 * The playback-updated QoE event as QoeScore reads it (Gson bean): the stalls and the loaded
 * fragments since the last update.
 */
class PlaybackUpdated {
    private List<BufferingInfo> bufferings;
    private List<Fragment> fragments;

    List<BufferingInfo> getBufferings() {
        return bufferings != null ? bufferings : Collections.<BufferingInfo>emptyList();
    }

    List<Fragment> getFragments() {
        return fragments != null ? fragments : Collections.<Fragment>emptyList();
    }
}

class BufferingInfo {
    int currentTime;
    long duration;
}

class Fragment {
    String codec;
    int width;
    int height;
    long trackId;
    long index;
    long startTime;
    int bitrate;
    long duration;
}
