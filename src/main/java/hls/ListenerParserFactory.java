package hls;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.hls.playlist.c_2;
import com.google.android.exoplayer2.source.hls.playlist.d_2;
import com.google.android.exoplayer2.source.hls.playlist.e_2;
import com.google.android.exoplayer2.upstream.v_2;

import filtering.FilteringParser;
import filtering.StreamKey;

import ini.dcm.mediaplayer.ibis.i_2;

import java.util.List;

/** Wraps the parsers of another factory in a {@link FilteringParser} with the given keys. */
public final class ListenerParserFactory implements ParserFactory {
    private final ParserFactory delegate;
    private final List<StreamKey> parserFactories;

    /**
     * Creates an instance.
     *
     * @param delegate   The factory whose parsers are wrapped.
     * @param parsers The keys passed to each wrapping parser.
     */
    public ListenerParserFactory(ParserFactory delegate, List<StreamKey> parsers) {
        this.delegate = delegate;
        // The list is stored as given, not copied, so parsers created later receive whatever the
        // caller's list holds at that time.
        this.parserFactories = parsers;
    }

    @Override
    public final v_2.a<e_2> createPlaylistParser(
            d_2 masterPlaylist,
            @Nullable c_2 previousMediaPlaylist,
            i_2 launchSettings) {
        // The delegate's parser is built with the same arguments and then wrapped. The one stored
        // key list is handed to every parser this factory creates.
        return new FilteringParser<>(delegate.createPlaylistParser(masterPlaylist, previousMediaPlaylist, launchSettings), parserFactories);
    }
}
