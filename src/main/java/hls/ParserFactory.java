/*
 * Declares the hook for creating HLS playlist parsers, letting callers swap or wrap parser
 * construction.
 */
package hls;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMultivariantPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

/**
 * Used to create HLS playlist parsers.
 */
public interface ParserFactory {

    /**
     * The previous media playlist may be null when none has been loaded.
     */
    ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser(
            HlsMultivariantPlaylist masterPlaylist,
            @Nullable HlsMediaPlaylist previousMediaPlaylist);
}
