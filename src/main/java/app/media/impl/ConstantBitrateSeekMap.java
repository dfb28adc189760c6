package app.media.impl;

import com.google.android.exoplayer2.extractor.SeekPoint;
import com.google.android.exoplayer2.extractor.SeekMap;

import com.google.android.exoplayer2.util.Util;

/** A {@link SeekMap} implementation for constant bitrate streams. */
final class ConstantBitrateSeekMap implements SeekMap {

  private final StreamInfo streamInfo;
  private final int frameSize;
  private final long firstFrameBytePosition;
  private final long frameCount;
  private final long durationUs;

  /**
   * Constructs an instance.
   *
   * @param streamInfo Stream info.
   * @param frameSize The number of samples in each frame.
   * @param position The position (byte offset) of the start of sample data.
   * @param inputLength The position (byte offset) of the end of sample data.
   */
  public ConstantBitrateSeekMap(
      StreamInfo streamInfo, int frameSize, long position, long inputLength) {
    this.streamInfo = streamInfo;
    this.frameSize = frameSize;
    this.firstFrameBytePosition = position;
    // Integer division drops a trailing partial frame; for example, 1000 bytes at 4 bytes per
    // frame gives 250 frames.
    frameCount = (inputLength - position) / streamInfo.bytesPerFrame;
    durationUs = framesToUs(frameCount);
  }

  @Override
  public final boolean isSeekable() {
    return true;
  }

  @Override
  public final SeekPoints getSeekPoints(long timeUs) {
    // Calculate seek frame.
    long frame = (timeUs * streamInfo.sampleRate) / (frameSize * 1000000L);
    // Constrain to valid frame range.
    frame = Util.constrainValue(frame, 0, frameCount - 1);
    // Calculate corresponding seek time and position.
    long seekTimeUs = framesToUs(frame);
    long seekPosition = firstFrameBytePosition + (frame * streamInfo.bytesPerFrame);
    SeekPoint seekPoint = new SeekPoint(seekTimeUs, seekPosition);
    // When the target falls between frame starts, the next frame is offered as well, unless this
    // is the last frame.
    if (seekTimeUs < timeUs && frame != (frameCount - 1)) {
      // Add second seek point at which timeUs is not met.
      long secondSeekTimeUs = framesToUs(frame + 1);
      long secondSeekPosition = firstFrameBytePosition + ((frame + 1) * streamInfo.bytesPerFrame);
      SeekPoint secondSeekPoint = new SeekPoint(secondSeekTimeUs, secondSeekPosition);
      return new SeekPoints(seekPoint, secondSeekPoint);
    }
    // Return a single seek point.
    return new SeekPoints(seekPoint, seekPoint);
  }

  @Override
  public final long getDurationUs() {
    return durationUs;
  }

  private long framesToUs(long frames) {
    // Scaling avoids the overflow of multiplying frames * frameSize by 1000000 directly.
    return Util.scaleLargeTimestamp(
        frames * frameSize, 1000000L, streamInfo.sampleRate);
  }
}
