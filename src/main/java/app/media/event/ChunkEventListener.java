package app.media.event;

/** The listener a chunk source's setEventListener takes (the modified ExoPlayer's); nothing calls it. */
public interface ChunkEventListener {
}
