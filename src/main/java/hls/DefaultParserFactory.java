package hls;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMultivariantPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

/** Creates {@link HlsPlaylistParser} instances. */
public final class DefaultParserFactory implements ParserFactory {

    @Override
    public final ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser(
            HlsMultivariantPlaylist masterPlaylist,
            @Nullable HlsMediaPlaylist previousMediaPlaylist) {
        // Every call returns a new parser. Both arguments pass through unchanged, and the
        // previous media playlist may be null.
        return new HlsPlaylistParser(masterPlaylist, previousMediaPlaylist);
    }
}
