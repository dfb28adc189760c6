package app.media.chunk;

import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.UdpDataSource;

import ini.dcm.mediaplayer.ibis.upstream.BufferedRtpDataSource;
import ini.dcm.mediaplayer.ibis.upstream.BufferedUdpDataSource;

import java.io.IOException;
import java.util.Arrays;

/**
 * A chunk that reads the whole response into a growable byte array and then hands it to consume().
 */
public abstract class ByteArrayChunk extends Chunk {

    private static final int READ_GRANULARITY = 16 * 1024;

    private volatile boolean cancelled;

    private byte[] data;
    private long loadDurationMs;

    /**
     * Creates an instance.
     *
     * @param dataSource The {@link DataSource} to read the data from.
     * @param dataSpec Defines the data to load from {@code dataSource}.
     * @param trackType The type of the chunk.
     * @param trackFormat See {@link #trackFormat}.
     * @param trackSelectionReason The reason for selecting the track.
     * @param trackSelectionData Optional data associated with the track selection.
     * @param data An array holding the data for the chunk.
     */
    public ByteArrayChunk(
            DataSource dataSource,
            DataSpec dataSpec,
            int trackType,
            Format trackFormat,
            int trackSelectionReason,
            @Nullable Object trackSelectionData,
            @Nullable byte[] data) {
        super(
                dataSource,
                dataSpec,
                trackType,
                trackFormat,
                trackSelectionReason,
                trackSelectionData,
                C.TIME_UNSET,
                C.TIME_UNSET);
        // A null array is replaced by Util.EMPTY_BYTE_ARRAY, so data is not null.
        this.data = data == null ? com.google.android.exoplayer2.util.Util.EMPTY_BYTE_ARRAY : data;
    }

    /** Ensures the capacity of the {@link #data} array. */
    private void ensureCapacity(int position) {
        int currentLength = data.length;
        // Guarantees READ_GRANULARITY free bytes after position before every read, and grows by
        // exactly that amount. For example, a 16384-byte array with position 10000 grows to 32768.
        if (currentLength < position + READ_GRANULARITY) {
            data = Arrays.copyOf(data, currentLength + READ_GRANULARITY);
        }
    }

    @Override
    public final void cancelLoad() {
        cancelled = true;
    }

    @Override
    public final void load() throws FileDataSource.FileDataSourceException, HttpDataSource.HttpDataSourceException,
            UdpDataSource.UdpDataSourceException, BufferedRtpDataSource.BufferedRtpDataSourceException,
            BufferedUdpDataSource.BufferedUdpDataSourceException, IOException {
        long startTimeMs = SystemClock.elapsedRealtime();
        try {
            dataSource.open(dataSpec);
            int position = 0;
            int result = 0;
            // Reads until the source returns -1 (end of input) or the load is cancelled. A single
            // read may return fewer bytes than requested.
            while (result != -1 && !cancelled) {
                ensureCapacity(position);
                result = dataSource.read(data, position, READ_GRANULARITY);
                if (result != -1) {
                    position += result;
                }
            }
            // consume is skipped after a cancel, so partial data is never passed on. limit counts
            // the valid bytes, and the array may be longer.
            if (!cancelled) {
                consume(data, position);
            }
        } finally {
            // The duration is recorded and the source closed even if opening or reading throws.
            loadDurationMs = SystemClock.elapsedRealtime() - startTimeMs;
            com.google.android.exoplayer2.upstream.DataSourceUtil.closeQuietly(dataSource);
        }
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Invoked by {@link #load()} after the data has been fully loaded.
     *
     * @param data An array containing the data.
     * @param limit The limit of the data.
     */
    protected abstract void consume(byte[] data, int limit);
}
