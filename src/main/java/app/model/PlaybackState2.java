/*
 * Tracks the resume state of one playback: the episode, the stream URL, the keep-alive settings,
 * and the last position with the time it was recorded. It is seeded from a PlaybackInfo, callers
 * then update position and timestamp through the setters, and it can be saved in a Parcel.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class PlaybackState2 implements Parcelable {

    private final String episodeId;
    private final String keepAliveUrl;
    private final int keepAliveInterval;
    private String streamUrl;
    /**
     * position and timestamp stay 0 until the setters are called.
     */
    private int position;
    private long timestamp;

    public PlaybackState2(PlaybackInfo playbackInfo) {
        this.episodeId = playbackInfo.episodeId;
        // Only the first video file is used. An empty list throws IndexOutOfBoundsException, which
        // the PlaybackInfo JSON constructor prevents.
        this.streamUrl = playbackInfo.videoFiles.get(0).url;
        this.keepAliveUrl = playbackInfo.keepAliveUrl;
        this.keepAliveInterval = playbackInfo.keepAliveInterval;
    }

    public String getEpisodeId() {
        return episodeId;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public int getPosition() {
        return position;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getKeepAliveUrl() {
        return keepAliveUrl;
    }

    public int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order differs from the field order, with keepAliveInterval last, and the
        // Parcel constructor reads in this same order.
        out.writeString(episodeId);
        out.writeString(streamUrl);
        out.writeString(keepAliveUrl);
        out.writeInt(position);
        out.writeLong(timestamp);
        out.writeInt(keepAliveInterval);
    }

    public PlaybackState2(Parcel in) {
        episodeId = in.readString();
        streamUrl = in.readString();
        keepAliveUrl = in.readString();
        position = in.readInt();
        timestamp = in.readLong();
        keepAliveInterval = in.readInt();
    }

    public static final Creator<PlaybackState2> CREATOR = new Creator<PlaybackState2>() {
        @Override
        public PlaybackState2 createFromParcel(Parcel in) {
            return new PlaybackState2(in);
        }

        @Override
        public PlaybackState2[] newArray(int size) {
            return new PlaybackState2[size];
        }
    };
}
