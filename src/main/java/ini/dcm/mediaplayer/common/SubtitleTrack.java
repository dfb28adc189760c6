package ini.dcm.mediaplayer.common;

import java.util.List;

/**
 * The cues of one subtitle language, sorted by start time as the parser gives them; null cues
 * mean the parser read none.
 */
public final class SubtitleTrack {
    private final String language;
    private List<TimedTextCue> cues;

    public SubtitleTrack(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    public List<TimedTextCue> getCues() {
        return cues;
    }

    public void setCues(List<TimedTextCue> cues) {
        this.cues = cues;
    }
}
