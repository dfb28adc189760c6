package ini.dcm.mediaplayer.common;

/**
 * One subtitle cue: times in milliseconds (an end of -1 means until the next cue) and its text.
 */
public final class TimedTextCue {
    private final int startTime;
    private final int endTime;
    private final String text;

    public TimedTextCue(int startTime, int endTime, String text) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.text = text;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public String getText() {
        return text;
    }
}
