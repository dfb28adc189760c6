package app.model2;

/**
 * Gives ResumeInfoManager the player's current state when it sends a resume point.
 */
public interface PlaybackStatusProvider {
    PlaybackState2 getPlaybackState();
}
