/*
 * Runnable that reports playback through sendPlaybackInformation and then sends a resume-info
 * request of info type 1 for the content, carrying the snapshot's play state and the resume point.
 */
package app.model2;

import java.util.HashMap;

/**
 * Sends a resume point to the server (multi-device on), as resume-info message info_type 1 with
 * the player's play state.
 */
final class MultiDeviceOnTask implements Runnable {
    private final ResumeInfoManager manager;
    private final MediaRequest resumeInfo;
    private final String type;
    private final String sequenceId;
    private final HashMap<String, String> headers;
    private final long lastUpdate;
    private final int sendMode;
    private final PlaybackState2 playback;
    private final int resumeState;

    MultiDeviceOnTask(ResumeInfoManager manager, MediaRequest resumeInfo, String type, String sequenceId,
            HashMap<String, String> headers, long lastUpdate, int sendMode, PlaybackState2 playback, int resumeState) {
        this.manager = manager;
        this.resumeInfo = resumeInfo;
        this.type = type;
        this.sequenceId = sequenceId;
        this.headers = headers;
        this.lastUpdate = lastUpdate;
        this.sendMode = sendMode;
        this.playback = playback;
        this.resumeState = resumeState;
    }

    /**
     * Both calls get the same headers map and snapshot; the play state comes from the
     * PlaybackState2 given at construction, while resumePoint is read from the MediaRequest at run
     * time, so the two can come from different moments.
     */
    @Override
    public void run() {
        ResumeInfoManager.sendPlaybackInformation(manager, sendMode, playback, headers, lastUpdate,
                System.currentTimeMillis(), resumeState);
        manager.sendResumeInfoRequest(resumeInfo, type, sequenceId, headers, 1, playback.playState, resumeInfo.resumePoint);
    }
}
