package hls;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.hls.playlist.c_2;
import com.google.android.exoplayer2.source.hls.playlist.d_2;
import com.google.android.exoplayer2.source.hls.playlist.e_2;
import com.google.android.exoplayer2.upstream.v_2;

import ini.dcm.mediaplayer.ibis.i_2;

/**
 * Used to create HLS playlist parsers.
 */
public interface ParserFactory {

    /**
     * The previous media playlist argument may be null, so implementations must accept it being
     * absent.
     */
    v_2.a<e_2> createPlaylistParser(
            d_2 masterPlaylist,
            @Nullable c_2 previousMediaPlaylist,
            i_2 launchSettings);
}
