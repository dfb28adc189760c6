/*
 * Forwards tracks and endTracks unchanged, but wraps each seek map so that its byte positions move
 * from offset-relative positions to positions in the whole input.
 */
package app.bratavio;

import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.SeekPoint;
import com.google.android.exoplayer2.extractor.TrackOutput;

public final class OffsetExtractorOutput implements ExtractorOutput {
  /** Added to every seek position reported by the wrapped seek map. */
  private final long offset;
  private final ExtractorOutput delegate;

  public OffsetExtractorOutput(long offset, ExtractorOutput delegate) {
    this.offset = offset;
    this.delegate = delegate;
  }

  @Override
  public TrackOutput track(int id, int type) {
    return delegate.track(id, type);
  }

  @Override
  public void endTracks() {
    delegate.endTracks();
  }

  @Override
  public void seekMap(SeekMap seekMap) {
    // Seekability and duration pass straight through; only seek point positions change, and their
    // times stay as they are.
    SeekMap wrapped = new SeekMap() {
      @Override
      public boolean isSeekable() {
        return seekMap.isSeekable();
      }

      @Override
      public SeekMap.SeekPoints getSeekPoints(long timeUs) {
        // Each of the two seek points gains the offset; for example, position 120 with offset 700
        // becomes 820.
        SeekMap.SeekPoints seekPoints = seekMap.getSeekPoints(timeUs);
        SeekPoint first =
            new SeekPoint(seekPoints.first.timeUs, seekPoints.first.position + offset);
        SeekPoint second =
            new SeekPoint(seekPoints.second.timeUs, seekPoints.second.position + offset);
        return new SeekMap.SeekPoints(first, second);
      }

      @Override
      public long getDurationUs() {
        return seekMap.getDurationUs();
      }
    };
    delegate.seekMap(wrapped);
  }
}
