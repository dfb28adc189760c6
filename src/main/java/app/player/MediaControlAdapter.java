/*
 * Exposes a PlayerPresenter as Android's MediaController control interface, turning long durations
 * and positions into ints, treating a duration of -1 as unknown, and always reporting that pausing
 * and seeking both ways are allowed.
 */
package app.player;

import android.widget.MediaController;

import com.ixvano.android.danimestb.player.PlayerPresenter;

public final class MediaControlAdapter implements MediaController.MediaPlayerControl {
    private final PlayerPresenter presenter;

    public MediaControlAdapter(PlayerPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void start() {
        presenter.play();
    }

    @Override
    public final void pause() {
        presenter.pause();
    }

    @Override
    public final int getDuration() {
        // An unknown duration (-1) is shown as 0 so the controller never gets a negative length.
        return presenter.getDuration() == -1L ? 0 : (int) presenter.getDuration();
    }

    @Override
    public final int getCurrentPosition() {
        return (int) presenter.getPosition();
    }

    @Override
    public final void seekTo(int pos) {
        // The target is clamped to the duration; with duration 3000, 5000 becomes 3000 and -10
        // becomes 0. When the duration is unknown, every seek goes to 0.
        presenter.seekTo(presenter.getDuration() != -1L
                ? Math.min(Math.max(0, pos), getDuration())
                : 0);
    }

    @Override
    public final boolean isPlaying() {
        return presenter.isPlaying();
    }

    @Override
    public final int getBufferPercentage() {
        return presenter.getBufferedPercent();
    }

    @Override
    public final boolean canPause() {
        return true;
    }

    @Override
    public final boolean canSeekBackward() {
        return true;
    }

    @Override
    public final boolean canSeekForward() {
        return true;
    }

    @Override
    public final int getAudioSessionId() {
        return presenter.getAudioSessionId();
    }
}
