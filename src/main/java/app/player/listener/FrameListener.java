/*
 * Callback contract receiving a buffered count and peak values per sample, plus a flush signal.
 */
package app.player.listener;

public interface FrameListener {
    void flush();

    void onSample(long buffered, float[] peak);
}
