/*
 * Describes a parsed motion photo container: the primary item's offset and an ordered item list,
 * which BrataVioExtractor walks from last to first to place each item before the end of the input.
 */
package app.bratavio;

import com.google.common.collect.ImmutableList;

import java.util.List;

final class ContainerDirectory {
  public final long primaryOffset;
  public final List<ContainerItem> items;

  public ContainerDirectory(long primaryOffset, ImmutableList<ContainerItem> items) {
    this.primaryOffset = primaryOffset;
    this.items = items;
  }

  /** Represents an image or video embedded in the motion photo. */
  public static final class ContainerItem {

    /**
     * For every item but the first, this is subtracted from the running end position to give the
     * item's start.
     */
    public final long dataOffset;
    public final long length;
      public final String mimeType;

    public ContainerItem(long dataOffset, long length, String mimeType) {
      this.mimeType = mimeType;
      this.dataOffset = dataOffset;
      this.length = length;
    }
  }
}
