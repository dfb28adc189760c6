/*
 * Wraps an extractor input so that its position, peek position and length appear reduced by a
 * fixed offset, while reads pass through unchanged.
 */
package app.bratavio;

import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ForwardingExtractorInput;

import com.google.android.exoplayer2.util.Assertions;

final class OffsetExtractorInput extends ForwardingExtractorInput {
  /** The offset of this input relative to the wrapped input. */
  private final long offset;

  public OffsetExtractorInput(ExtractorInput wrapped, long offset) {
    super(wrapped);
    // The wrapped input must already be at or past the offset, so reported positions start at zero
    // or more; for example, position 750 with offset 700 reads as 50.
    Assertions.checkArgument(wrapped.getPosition() >= offset);
    this.offset = offset;
  }

  @Override
  public long getLength() {
    return super.getLength() - offset;
  }

  @Override
  public long getPeekPosition() {
    return super.getPeekPosition() - offset;
  }

  @Override
  public long getPosition() {
    return super.getPosition() - offset;
  }
}
