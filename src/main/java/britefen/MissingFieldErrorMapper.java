/*
 * Maps a Smooth Streaming manifest missing-field exception to one fixed ParseResult for the
 * player's exception parser, and returns null for every other throwable; one shared instance is
 * reached through getInstance.
 */
package britefen;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser;

import ini.dcm.mediaplayer.ibis.ExceptionParser;

public final class MissingFieldErrorMapper implements ExceptionParser.Parser {

    private static final MissingFieldErrorMapper instance = new MissingFieldErrorMapper();

    private MissingFieldErrorMapper() {
    }

    @Nullable
    @Override
    public final ExceptionParser.ParseResult parse(Throwable error) {
        if (error instanceof SsManifestParser.MissingFieldException) {
            // The original throwable is kept in the result next to the fixed codes.
            return new ExceptionParser.ParseResult(2, Integer.MIN_VALUE, -100507, error);
        } else {
            return null;
        }
    }

    public static MissingFieldErrorMapper getInstance() {
        return instance;
    }
}
