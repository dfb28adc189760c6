package ini.dcm.mediaplayer.common;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * An external subtitle file parsed by the registered parser of its format.
 */
public final class Subtitle {
    private final Format format;
    private final List<SubtitleTrack> tracks;

    public Subtitle(byte[] data, Options options) {
        MediaLogRegistry.SubtitleParserFactory factory =
                MediaLogRegistry.find(options.format, new String(data, StandardCharsets.UTF_8));
        format = factory != null ? factory.getFormat() : Format.INVALID;
        tracks = factory != null ? factory.parse(new ByteArrayInputStream(data), options.timeOffset) : null;
    }

    /** True when a parser read the cues of at least one track. */
    public boolean isValid() {
        if (tracks != null) {
            for (SubtitleTrack track : tracks) {
                if (track.getCues() != null) {
                    return true;
                }
            }
        }
        return false;
    }

    public String[] getLanguages() {
        if (tracks == null) {
            return new String[0];
        }
        String[] languages = new String[tracks.size()];
        for (int i = 0; i < languages.length; i++) {
            languages[i] = tracks.get(i).getLanguage();
        }
        return languages;
    }

    /**
     * The last cue of the track that starts at or before timeMs and has not ended; null when none
     * or the track index is out of range.
     */
    public TimedTextCue getCue(int trackIndex, long timeMs) {
        if (tracks == null || trackIndex < 0 || trackIndex >= tracks.size()) {
            return null;
        }
        List<TimedTextCue> cues = tracks.get(trackIndex).getCues();
        TimedTextCue current = null;
        if (cues != null) {
            for (TimedTextCue cue : cues) {
                if (cue.getStartTime() > timeMs) {
                    break;
                }
                current = cue;
            }
        }
        if (current != null && current.getEndTime() != -1 && current.getEndTime() <= timeMs) {
            return null;
        }
        return current;
    }

    public String getType() {
        return format.name();
    }

    public static final class Options {
        public Format format = Format.AUTO_DETECT;
        public int timeOffset;
    }

    public enum Format {
        INVALID,
        AUTO_DETECT,
        NTTML;

        /** NTTML for a mime type naming it, else INVALID. */
        public static Format fromMimeType(String mimeType) {
            return mimeType != null && mimeType.toLowerCase(Locale.US).contains("nttml") ? NTTML : INVALID;
        }
    }
}
