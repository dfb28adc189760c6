package app.model2;

import java.util.TimerTask;

/**
 * Each tick of the keep-alive timer sends the playing content's current resume point.
 */
final class KeepAliveTask extends TimerTask {
    private final ResumeInfoManager manager;

    KeepAliveTask(ResumeInfoManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        MediaRequest playing = manager.currentInfo;
        if (playing != null) {
            manager.updateResumePoint(playing);
        }
    }
}
