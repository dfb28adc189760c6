package hls;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.source.hls.playlist.c_2;
import com.google.android.exoplayer2.source.hls.playlist.d_2;
import com.google.android.exoplayer2.source.hls.playlist.e_2;
import com.google.android.exoplayer2.upstream.v_2;

import ini.dcm.mediaplayer.ibis.i_2;

/** Creates {@link HlsPlaylistParser} instances. */
public final class DefaultParserFactory implements ParserFactory {

    @Override
    public final v_2.a<e_2> createPlaylistParser(
            d_2 masterPlaylist,
            @Nullable c_2 previousMediaPlaylist,
            i_2 launchSettings) {
        // Every call returns a new parser. All three arguments pass through unchanged, and the
        // previous media playlist may be null.
        return new HlsPlaylistParser(masterPlaylist, previousMediaPlaylist, launchSettings);
    }
}
