/*
 * Reads a JPEG motion photo: it walks the JPEG segments, takes the embedded video's byte range
 * from the first XMP APP1 segment, and hands the bytes from that point to an Mp4Extractor. read is
 * a state machine that sniff does not touch. State 0 reads a marker, 1 reads a segment length, 2
 * consumes or skips the segment, 4 seeks to the video and sniffs it, 5 delegates to the MP4
 * extractor and 6 ends the input. The offset input and output wrappers make the embedded video
 * look like a file that starts at byte zero, while seek requests and seek points stay in
 * whole-file positions.
 */
package app.bratavio;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.mp4.MotionPhotoMetadata;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.io.IOException;
import java.util.List;

public final class BrataVioExtractor implements Extractor {
    /**
     * Sized for the longest peek, the six-byte Exif header check; the two-byte reads reuse it.
     */
    private final ParsableByteArray scratch = new ParsableByteArray(6);
    private ExtractorOutput extractorOutput;
    private ExtractorInput lastInput;
    @Nullable
    private MotionPhotoMetadata metadata;
    /**
     * Stays -1 until a container directory yields a video range, and only then can the
     * start-of-scan marker lead to state 4.
     */
    private long mp4Offset = -1L;
    @Nullable
    private Mp4Extractor mp4Extractor;
    private OffsetExtractorInput inputWrapper;

    /**
     * Starts at 0; read moves it through 0, 1, 2, 4, 5 and 6.
     */
    private int state;
    private int marker;
    /**
     * Segment payload size, which excludes the two bytes of the length field itself.
     */
    private int segmentLength;

    /**
     * Used whenever no usable video is found: a lone image track without metadata, no seeking, and
     * read then returns end of input.
     */
    private void finishOutput() {
        outputImageTrack();
        Assertions.checkNotNull(this.extractorOutput).endTracks();
        this.extractorOutput.seekMap(new SeekMap.Unseekable(C.TIME_UNSET));
        this.state = 6;
    }

    /**
     * Track id 1024 carries the still image; its only payload is the format and any motion photo
     * metadata passed in.
     */
    private void outputImageTrack(Metadata.Entry... entries) {
        TrackOutput track = Assertions.checkNotNull(this.extractorOutput)
                .track(1024, C.TRACK_TYPE_IMAGE);
        Format format = new Format.Builder()
                .setContainerMimeType("image/jpeg")
                .setMetadata(new Metadata(entries))
                .build();
        track.format(format);
    }

    /**
     * Peeks instead of reading, so each call advances only the peek position, and two calls in a
     * row return consecutive shorts.
     */
    private int readUnsignedShort(ExtractorInput input) throws IOException {
        ParsableByteArray buffer = this.scratch;
        buffer.reset(2);
        input.peekFully(buffer.getData(), 0, 2);
        return buffer.readUnsignedShort();
    }

    @Override
    public final boolean sniff(ExtractorInput input) throws IOException {
        int header = this.readUnsignedShort(input);
        boolean sniffed = false;
        // 0xFFD8: JPEG start of image
        if (header != 65496) {
            sniffed = false;
        } else {
            this.marker = this.readUnsignedShort(input);
            ParsableByteArray buffer = this.scratch;
            // 0xFFE0: APP0 segment, skipped
            if (this.marker == 65504) {
                buffer.reset(2);
                input.peekFully(buffer.getData(), 0, 2);
                // A JPEG segment length counts its own two bytes, so two are subtracted to land on
                // the next marker.
                input.advancePeekPosition(buffer.readUnsignedShort() - 2);
                this.marker = this.readUnsignedShort(input);
            }

            // 0xFFE1: APP1 segment
            if (this.marker != 65505) {
                sniffed = false;
            } else {
                // Skips the APP1 length so the peek lands on the six-byte identifier.
                input.advancePeekPosition(2);
                buffer.reset(6);
                input.peekFully(buffer.getData(), 0, 6);
                // "Exif" followed by two zero bytes
                if (buffer.readUnsignedInt() == 1165519206L && buffer.readUnsignedShort() == 0) {
                    return true;
                } else {
                    sniffed = false;
                }
            }
        }

        return sniffed;
    }

    @Override
    public final void release() {
        // The MP4 extractor exists only after state 4 has found a video, so there may be nothing
        // to release.
        Mp4Extractor extractor = this.mp4Extractor;
        if (extractor != null) {
            extractor.release();
        }

    }

    @Override
    public final void init(ExtractorOutput output) {
        this.extractorOutput = output;
    }

    @Override
    public final int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
        int state = this.state;
        ParsableByteArray scratch = this.scratch;

        switch (state) {
            case 0:
                scratch.reset(2);
                input.readFully(scratch.getData(), 0, 2);
                this.marker = scratch.readUnsignedShort();
                // 0xFFDA: start of scan
                if (this.marker == 65498) {
                    // Start of scan ends header parsing: with a known video offset the extractor
                    // goes on to the video, otherwise it ends with the image alone.
                    if (this.mp4Offset != -1L) {
                        this.state = 4;
                    } else {
                        this.finishOutput();
                    }
                } else if ((this.marker < 65488 || this.marker > 65497) && this.marker != 65281) {
                    // Markers other than 0xFFD0-0xFFD9 and 0xFF01 carry a segment length.
                    this.state = 1;
                }

                return RESULT_CONTINUE;
            case 1:
                scratch.reset(2);
                input.readFully(scratch.getData(), 0, 2);
                // For example, a length field of 0x0010 leaves 14 payload bytes.
                this.segmentLength = scratch.readUnsignedShort() - 2;
                this.state = 2;
                return RESULT_CONTINUE;
            case 2:
                // Only APP1 payloads are read into memory, since they may hold XMP; all other
                // segments are skipped.
                if (this.marker == 65505) {
                    ParsableByteArray segment = new ParsableByteArray(this.segmentLength);
                    byte[] data = segment.getData();
                    input.readFully(data, 0, this.segmentLength);
                    // Only the first APP1 segment that parses into metadata counts, and it must
                    // open with the null-terminated XMP namespace string before the XMP text.
                    if (this.metadata == null && "http://ns.adobe.com/xap/1.0/".equals(segment.readNullTerminatedString())) {
                        String xmp = segment.readNullTerminatedString();
                        if (xmp != null) {
                            // The walk needs the total input length as its end point, so an
                            // unknown length gives no metadata.
                            long offset = input.getLength();
                            MotionPhotoMetadata parsed;
                            if (offset != C.LENGTH_UNSET) {
                                ContainerDirectory directory = PlayReadyEventHandler.parse(xmp);
                                if (directory != null) {
                                    List<ContainerDirectory.ContainerItem> items = directory.items;
                                    // A motion photo needs at least a primary image and one more
                                    // item.
                                    if (items.size() >= 2) {
                                        long primaryStart = -1L;
                                        long primaryEnd = -1L;
                                        long videoStart = -1L;
                                        long videoSize = -1L;
                                        boolean inVideo = false;
                                        // Walks the items backwards from the end of the input.
                                        for (int index = items.size() - 1; index >= 0; index--) {
                                            ContainerDirectory.ContainerItem item = items.get(index);
                                            // The flag stays set until an item with a non-empty
                                            // span is met, so that span becomes the video range.
                                            inVideo |= "video/mp4".equals(item.mimeType);
                                            long itemStart;
                                            if (index == 0) {
                                                // The first item is anchored at byte zero; its
                                                // length is taken off the running end, which then
                                                // becomes the end of the primary range.
                                                offset -= item.length;
                                                itemStart = 0L;
                                            } else {
                                                itemStart = offset - item.dataOffset;
                                            }
                                            long itemEnd = offset;
                                            offset = itemStart;
                                            if (inVideo && offset != itemEnd) {
                                                videoSize = itemEnd - offset;
                                                videoStart = offset;
                                                inVideo = false;
                                            }
                                            if (index == 0) {
                                                primaryStart = offset;
                                                primaryEnd = itemEnd;
                                            }
                                        }
                                        // Metadata is built only when both the video range and the
                                        // primary range were found.
                                        if (videoStart != -1L && videoSize != -1L && primaryStart != -1L && primaryEnd != -1L) {
                                            parsed = new MotionPhotoMetadata(primaryStart, primaryEnd, directory.primaryOffset, videoStart, videoSize);
                                        } else {
                                            parsed = null;
                                        }
                                    } else {
                                        parsed = null;
                                    }
                                } else {
                                    parsed = null;
                                }
                            } else {
                                parsed = null;
                            }

                            this.metadata = parsed;
                            if (parsed != null) {
                                // Setting the offset is what sends the next start-of-scan marker
                                // to state 4 instead of ending.
                                this.mp4Offset = parsed.videoStartPosition;
                            }
                        }
                    }
                } else {
                    input.skipFully(this.segmentLength);
                }

                // Each segment branch returns to marker reading.
                this.state = 0;
                return RESULT_CONTINUE;
            case 3:
            default:
                throw new IllegalStateException();
            case 4:
                long currentPosition = input.getPosition();
                // Until the input is at mp4Offset, seekPosition is set and 1 is returned. State 4 then
                // runs again at the new position.
                if (currentPosition != this.mp4Offset) {
                    seekPosition.position = this.mp4Offset;
                    return RESULT_SEEK;
                }

                // The peek allows end of input; if no byte exists at the offset there is no video,
                // and only the image is output.
                if (!input.peekFully(scratch.getData(), 0, 1, true)) {
                    this.finishOutput();
                } else {
                    // Clears the one-byte peek so the MP4 sniff starts at the video's first byte.
                    input.resetPeekPosition();
                    if (this.mp4Extractor == null) {
                        this.mp4Extractor = new Mp4Extractor();
                    }

                    // The input is at mp4Offset here, so the wrapper's position check holds and
                    // the MP4 data appears to start at position zero.
                    this.inputWrapper = new OffsetExtractorInput(input, this.mp4Offset);
                    if (this.mp4Extractor.sniff(this.inputWrapper)) {
                        // The output wrapper adds the offset back to the MP4 seek points, so the
                        // player seeks in whole-file positions.
                        this.mp4Extractor.init(new OffsetExtractorOutput(this.mp4Offset, Assertions.checkNotNull(this.extractorOutput)));
                        // Metadata cannot be null here, because mp4Offset is set only together
                        // with non-null metadata.
                        this.outputImageTrack(Assertions.checkNotNull(this.metadata));
                        this.state = 5;
                    } else {
                        this.finishOutput();
                    }
                }

                return RESULT_CONTINUE;
            case 5:
                {
                    // Later read calls may pass a different input object, for example after a
                    // seek, so the wrapper is rebuilt around the current one.
                    if (this.inputWrapper == null || input != this.lastInput) {
                        this.lastInput = input;
                        this.inputWrapper = new OffsetExtractorInput(input, this.mp4Offset);
                    }

                    int result = Assertions.checkNotNull(this.mp4Extractor).read(this.inputWrapper, seekPosition);
                    if (result == RESULT_SEEK) {
                        // The MP4 extractor asks for wrapper-relative positions; for example, 100
                        // with an offset of 700 becomes a seek to byte 800.
                        seekPosition.position += this.mp4Offset;
                    }
                    return result;
                }
            case 6:
                return RESULT_END_OF_INPUT;
        }
    }

    @Override
    public final void seek(long position, long timeUs) {
        // A seek to the start restarts segment parsing from marker reading and discards the MP4
        // extractor, so state 4 creates a new one.
        if (position == 0L) {
            this.state = 0;
            this.mp4Extractor = null;
        } else if (this.state == 5) {
            Assertions.checkNotNull(this.mp4Extractor).seek(position, timeUs);
        }

    }
}
