/*
 * Reads everything a ParsingLoadable fetches to the end of the stream and decodes it as one UTF-8
 * String, with no further parsing of the text.
 */
package ini.dcm.mediaplayer.plugin;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a loaded script or init.json as UTF-8 text.
 */
class ScriptParser implements ParsingLoadable.Parser<String> {
    @Override
    public String parse(Uri uri, InputStream inputStream) throws IOException {
        return Util.fromUtf8Bytes(Util.toByteArray(inputStream));
    }
}
