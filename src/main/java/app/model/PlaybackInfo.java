/*
 * Parses the playback response for one episode: identifiers, custom data and one-time key strings,
 * keep-alive settings, the license URL and a list of VideoFile entries. It can be sent through a
 * Parcel. The file list is written as a count followed by each entry and read back with
 * VideoFile.CREATOR, so both sides depend on VideoFile's own parcel format.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlaybackInfo implements Parcelable {

    public final int serviceId;
    public String episodeId;
    public String customData;
    public String customDataUrl;
    public String oneTimeKey;
    public String titleId;
    public int resumePoint;
    public String titleText;
    public String keepAliveUrl;
    public int keepAliveInterval;
    public String thumbnailUrl;
    public String licenseUrl;
    /**
     * Filled only by the constructors; final fixes the list reference, not its contents.
     */
    public final ArrayList<VideoFile> videoFiles = new ArrayList<>();

    /**
     * videoEpisodeId and videoFileList are required. Every other key is optional, and
     * keepAliveInterval falls back to 60 when absent.
     */
    public PlaybackInfo(int serviceId, JSONObject json) throws JSONException {
        this.serviceId = serviceId;
        episodeId = json.getString("videoEpisodeId");
        titleId = json.optString("videoTitleId");
        customData = json.optString("customData");
        customDataUrl = json.optString("customDataUrl");
        oneTimeKey = json.optString("oneTimeKey");
        resumePoint = json.optInt("resumePoint");
        titleText = json.optString("titleText");
        keepAliveUrl = json.optString("keepAliveUrl");
        keepAliveInterval = json.optInt("keepAliveInterval", 60);
        thumbnailUrl = json.optString("thumbnailUrl");
        licenseUrl = json.optString("licenseUrl");
        JSONArray files = json.getJSONArray("videoFileList");
        // Rejecting an empty list means every instance built from JSON has a first video file.
        // PlaybackState2 relies on this when it reads videoFiles.get(0) without a check.
        if (files.length() < 1) {
            throw new JSONException("jVideoFileList required over one element.");
        }
        for (int i = 0; i < files.length(); ++i) {
            JSONObject file = files.getJSONObject(i);
            videoFiles.add(new VideoFile(file));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(serviceId);
        out.writeString(episodeId);
        out.writeString(customData);
        out.writeString(customDataUrl);
        out.writeString(oneTimeKey);
        out.writeString(titleId);
        out.writeInt(resumePoint);
        out.writeString(titleText);
        out.writeString(keepAliveUrl);
        out.writeInt(keepAliveInterval);
        out.writeString(thumbnailUrl);
        out.writeString(licenseUrl);
        // The count must come before the entries so the Parcel constructor knows how many
        // VideoFile records to read.
        out.writeInt(videoFiles.size());
        for (VideoFile videoFile : videoFiles) {
            videoFile.writeToParcel(out, flags);
        }
    }

    public PlaybackInfo(Parcel in) {
        serviceId = in.readInt();
        episodeId = in.readString();
        customData = in.readString();
        customDataUrl = in.readString();
        oneTimeKey = in.readString();
        titleId = in.readString();
        resumePoint = in.readInt();
        titleText = in.readString();
        keepAliveUrl = in.readString();
        keepAliveInterval = in.readInt();
        thumbnailUrl = in.readString();
        licenseUrl = in.readString();
        // Unlike the JSON constructor, this path does not require a non-empty list; it recreates
        // exactly as many files as were written.
        int numVideoFiles = in.readInt();
        for (int i = 0; i < numVideoFiles; ++i) {
            videoFiles.add(VideoFile.CREATOR.createFromParcel(in));
        }
    }

    public static final Creator<PlaybackInfo> CREATOR = new Creator<PlaybackInfo>() {
        @Override
        public PlaybackInfo createFromParcel(Parcel source) {
            return new PlaybackInfo(source);
        }

        @Override
        public PlaybackInfo[] newArray(int size) {
            return new PlaybackInfo[size];
        }
    };
}
