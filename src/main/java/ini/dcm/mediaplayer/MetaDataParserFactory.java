package ini.dcm.mediaplayer;

import android.content.Context;

import ini.dcm.mediaplayer.metadata.MediaParser;

/**
 * Makes the metadata parser for a content; the parser has finished reading when it is returned.
 */
final class MetaDataParserFactory {
    private MetaDataParserFactory() {
    }

    static MetaDataParser create(Context context, String source, PlayerConfiguration configuration) {
        return new MediaParser(context, source, configuration);
    }
}
