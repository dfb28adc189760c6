package app.media.impl;

/** Sample rate and frame size of a constant bitrate stream, as read from its header. */
final class StreamInfo {

  /** Samples per second. */
  public final int sampleRate;
  /** Bytes in one frame (one sample of every channel). */
  public final int bytesPerFrame;

  public StreamInfo(int sampleRate, int bytesPerFrame) {
    this.sampleRate = sampleRate;
    this.bytesPerFrame = bytesPerFrame;
  }
}
