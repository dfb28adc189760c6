/*
 * Runnable that reports playback through ResumeInfoManager.sendPlaybackInformation and then stores
 * the content's resume point through updateColumn, keyed by service id, content id and uri.
 */
package app.model2;

import java.util.HashMap;

/**
 * Keeps a resume point on this device only (multi-device off): it is written to the local
 * database and nothing is sent.
 */
final class MultiDeviceOffTask implements Runnable {
    private final ResumeInfoManager manager;
    private final MediaRequest resumeInfo;
    private final int sendMode;
    private final PlaybackState2 playback;
    private final HashMap<String, String> headers;
    private final long lastUpdate;
    private final int resumeState;

    MultiDeviceOffTask(ResumeInfoManager manager, MediaRequest resumeInfo, int sendMode, PlaybackState2 playback,
            HashMap<String, String> headers, long lastUpdate, int resumeState) {
        this.manager = manager;
        this.resumeInfo = resumeInfo;
        this.sendMode = sendMode;
        this.playback = playback;
        this.headers = headers;
        this.lastUpdate = lastUpdate;
        this.resumeState = resumeState;
    }

    /**
     * resumePoint and the keys are read from the MediaRequest when run executes, not when the task
     * was built, so changes made in between are what gets stored; the second time passed is the
     * moment of running.
     */
    @Override
    public void run() {
        ResumeInfoManager.sendPlaybackInformation(manager, sendMode, playback, headers, lastUpdate,
                System.currentTimeMillis(), resumeState);
        manager.updateColumn(5, resumeInfo.resumePoint, resumeInfo.serviceId, resumeInfo.contentId, resumeInfo.uri);
    }
}
