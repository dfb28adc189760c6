package app.media.chunk;

import java.util.NoSuchElementException;

public interface ChunkIterator {

  /**
   * An iterator with no chunks. isEnded returns true, and both time getters throw
   * NoSuchElementException.
   */
  ChunkIterator EMPTY =
      new ChunkIterator() {

        @Override
        public boolean isEnded() {
          return true;
        }

        @Override
        public long getChunkStartTimeUs() {
          throw new NoSuchElementException();
        }

        @Override
        public long getChunkEndTimeUs() {
          throw new NoSuchElementException();
        }
      };

  boolean isEnded();

  long getChunkStartTimeUs();

  long getChunkEndTimeUs();
}
