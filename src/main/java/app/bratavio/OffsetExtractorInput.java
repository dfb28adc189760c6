package app.bratavio;

import a1.m_2;
import a1.u_2;

import com.google.android.exoplayer2.util.Assertions;

/**
 * Reports positions relative to offset, so a wrapped position equal to offset reads as 0.
 */
final class OffsetExtractorInput extends u_2 {
  /** The offset of this input relative to the wrapped input. */
  private final long offset;

  public OffsetExtractorInput(m_2 wrapped, long offset) {
    super(wrapped);
    // The wrapped input must already be at or past offset when this is built.
    Assertions.a(wrapped.g() >= offset);
    this.offset = offset;
  }

  @Override
  public long a() {
    return super.a() - offset;
  }

  @Override
  public long e() {
    return super.e() - offset;
  }

  @Override
  public long g() {
    return super.g() - offset;
  }
}
