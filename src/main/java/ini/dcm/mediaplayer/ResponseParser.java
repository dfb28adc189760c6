package ini.dcm.mediaplayer;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.io.InputStream;

/**
 * A server reply that is only read to its end; its content is not kept.
 */
final class ResponseParser {

    static final class Parser implements ParsingLoadable.Parser<ResponseParser> {
        @Override
        public ResponseParser parse(Uri uri, InputStream inputStream) throws IOException {
            Util.toByteArray(inputStream);
            return new ResponseParser();
        }
    }
}
