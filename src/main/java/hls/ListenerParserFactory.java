package hls;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMultivariantPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import com.google.android.exoplayer2.offline.FilteringManifestParser;
import com.google.android.exoplayer2.offline.StreamKey;

import java.util.List;

/** Wraps the parsers of another factory in a {@link FilteringManifestParser} with the given keys. */
public final class ListenerParserFactory implements ParserFactory {
    private final ParserFactory delegate;
    private final List<StreamKey> streamKeys;

    /**
     * Creates an instance.
     *
     * @param delegate   The factory whose parsers are wrapped.
     * @param streamKeys The keys passed to each wrapping parser.
     */
    public ListenerParserFactory(ParserFactory delegate, List<StreamKey> streamKeys) {
        this.delegate = delegate;
        // The list is stored as given, not copied, so parsers created later receive whatever the
        // caller's list holds at that time.
        this.streamKeys = streamKeys;
    }

    @Override
    public final ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser(
            HlsMultivariantPlaylist masterPlaylist,
            @Nullable HlsMediaPlaylist previousMediaPlaylist) {
        // The delegate's parser is built with the same arguments and then wrapped. The one stored
        // key list is handed to every parser this factory creates.
        return new FilteringManifestParser<>(delegate.createPlaylistParser(masterPlaylist, previousMediaPlaylist), streamKeys);
    }
}
