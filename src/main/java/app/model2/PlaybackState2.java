package app.model2;

/**
 * A snapshot of the player for the resume information: play state (0 = stopped) and position.
 */
public final class PlaybackState2 {
    public int playState;
    public int position;
    public boolean ready;
}
