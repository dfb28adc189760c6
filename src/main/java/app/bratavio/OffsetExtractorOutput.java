package app.bratavio;

import a1.A_2;
import a1.C_2;
import a1.n_2;
import a1.z_2;

/**
 * Passes tracks through unchanged and shifts only seek positions, so video-relative positions
 * become file positions.
 */
public final class OffsetExtractorOutput implements n_2 {
  /** Added to every seek position reported by the wrapped seek map. */
  private final long offset;
  private final n_2 delegate;

  public OffsetExtractorOutput(long offset, n_2 delegate) {
    this.offset = offset;
    this.delegate = delegate;
  }

  @Override
  public C_2 a(int id, int type) {
    return delegate.a(id, type);
  }

  @Override
  public void a() {
    delegate.a();
  }

  @Override
  public void a(z_2 seekMap) {
    // Both seek points get offset added to their position; 4096 with offset 700 becomes 4796.
    // Duration and seekability pass through unchanged.
    z_2 wrapped = new z_2() {
      @Override
      public boolean a() {
        return seekMap.a();
      }

      @Override
      public z_2.a b(long timeUs) {
        z_2.a seekPoints = seekMap.b(timeUs);
        A_2 first =
            new A_2(seekPoints.a_4.a, seekPoints.a_4.b + offset);
        A_2 second =
            new A_2(seekPoints.b.a, seekPoints.b.b + offset);
        return new z_2.a(first, second);
      }

      @Override
      public long c() {
        return seekMap.c();
      }
    };
    delegate.a(wrapped);
  }
}
