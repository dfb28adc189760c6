package ini.dcm.mediaplayer.common;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Registry of the subtitle parsers the player knows, filled once per process by the player.
 */
public final class MediaLogRegistry {
    private static final List<SubtitleParserFactory> factories = new ArrayList<>();

    private MediaLogRegistry() {
    }

    public static synchronized void register(SubtitleParserFactory factory) {
        factories.add(factory);
    }

    /**
     * The parser for the format; for AUTO_DETECT the one whose probe of the content scores highest
     * above 0. Null when none fits.
     */
    static synchronized SubtitleParserFactory find(Subtitle.Format format, String content) {
        SubtitleParserFactory best = null;
        float bestScore = 0.0F;
        for (SubtitleParserFactory factory : factories) {
            if (format == Subtitle.Format.AUTO_DETECT) {
                float score = factory.probe(content);
                if (score > bestScore) {
                    best = factory;
                    bestScore = score;
                }
            } else if (factory.getFormat() == format) {
                return factory;
            }
        }
        return best;
    }

    public interface SubtitleParserFactory {
        Subtitle.Format getFormat();

        /** How well the content fits this format, from 0 (not at all) to 1. */
        float probe(String content);

        List<SubtitleTrack> parse(InputStream stream, int timeOffset);
    }
}
