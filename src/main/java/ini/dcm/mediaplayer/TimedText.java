package ini.dcm.mediaplayer;

import android.os.Parcel;

import java.util.Locale;

/**
 * One subtitle text handed to MediaPlayer.OnTimedTextListener: its text, its times in milliseconds
 * (an end of -1 means until the next text) and the subtitle format it came from.
 */
public final class TimedText {
    private final String text;
    private final int startTime;
    private final int endTime;
    private final String type;

    public TimedText(String text) {
        this(text, -1, -1, null);
    }

    public TimedText(String text, int startTime, int endTime, String type) {
        this.text = text;
        this.startTime = startTime;
        this.endTime = endTime;
        this.type = type;
    }

    /** Reads the text, start and end times and type, in that order. */
    public TimedText(Parcel parcel) {
        this(parcel.readString(), parcel.readInt(), parcel.readInt(), parcel.readString());
    }

    public String getText() {
        return text;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "TimedText(%d-%d %s [%s])", startTime, endTime, type, text);
    }
}
