/*
 * Answers the manager's status queries with a fresh snapshot built from its PlaybackController on
 * every call: the play state, a position and a ready flag that is always true.
 */
package app.player;

import app.model2.PlaybackState2;
import app.model2.PlaybackStatusProvider;

final class PlaybackStateFactory implements PlaybackStatusProvider {
    PlaybackStateFactory(PlaybackController owner) {
        this.owner = owner;
    }

    @Override
    public final PlaybackState2 getPlaybackState() {
        PlaybackState2 state = new PlaybackState2();
        PlaybackController controller = this.owner;
        state.playState = PlaybackController.getPlayState(controller);
        // Play state 0 means stopLoading has already run, so the stored position is used instead
        // of the player's live one.
        state.position = state.playState == 0 ? controller.mediaInfo.getPosition() : controller.playerControls.getCurrentPosition();
        state.ready = true;
        return state;
    }

    final PlaybackController owner;
}
