/*
 * Holds one stream's URL and its available qualities, parsed from JSON or restored from a Parcel.
 * In the Parcel the qualities travel as the JSON text that QualityMap.toJson produces. A missing
 * quality object, or one naming no known quality, gives a null qualityMap.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.player.QualityMap;
import app.player.VideoQuality;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of videoFileList: the stream (manifest) URL and the labels of the qualities it offers,
 * keyed by VideoQuality.label in the "quality" object.
 */
public final class VideoFile implements Parcelable {
    public final String url;
    public final QualityMap qualityMap;

    public VideoFile(JSONObject json) throws JSONException {
        // url is required, and a missing one throws JSONException; quality is optional.
        url = json.getString("url");
        qualityMap = readQualities(json.optJSONObject("quality"));
    }

    private VideoFile(Parcel in) {
        url = in.readString();
        QualityMap map;
        try {
            // The qualities were written as JSON text; unparsable text leaves qualityMap null
            // instead of failing the whole read.
            map = readQualities(new JSONObject(in.readString()));
        } catch (JSONException e) {
            map = null;
        }
        qualityMap = map;
    }

    /** Null when there is no quality object or it names none of the qualities. */
    private static QualityMap readQualities(JSONObject json) {
        // The LinkedHashMap keeps VideoQuality declaration order rather than the key order in the
        // JSON; keys that match no quality label are ignored.
        LinkedHashMap<VideoQuality, String> labels = new LinkedHashMap<>();
        for (VideoQuality quality : VideoQuality.values()) {
            if (json != null && json.has(quality.getLabel())) {
                labels.put(quality, json.optString(quality.getLabel()));
            }
        }
        return labels.isEmpty() ? null : new QualityMap(labels);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        // A null map is written as "{}", which readQualities turns back into null, so null
        // survives the round trip.
        out.writeString(qualityMap == null ? "{}" : qualityMap.toJson().toString());
    }

    public static final Creator<VideoFile> CREATOR = new Creator<VideoFile>() {
        @Override
        public VideoFile createFromParcel(Parcel source) {
            return new VideoFile(source);
        }

        @Override
        public VideoFile[] newArray(int size) {
            return new VideoFile[size];
        }
    };
}
