/*
 * Holds one continue-watching entry, built from a JSON object or restored from a Parcel.
 * writeToParcel and the Parcel constructor must keep the same field order, serviceId first.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * What the resume call reports as watched last: an episode (type 5) or a title, with the text and
 * picture the continue dialog shows.
 */
public final class ContinueData implements Parcelable {
    public int serviceId;
    public int type;
    public String titleId;
    public String episodeId;
    public String imageUrl;
    public String title;
    public String subtitle;

    /**
     * Missing keys give 0 and empty strings rather than null; serviceId is not read from the JSON,
     * so it stays 0 until something sets it.
     */
    public ContinueData(JSONObject json) {
        type = json.optInt("type");
        titleId = json.optString("videoTitleId");
        episodeId = json.optString("videoEpisodeId");
        imageUrl = json.optString("imageUrl");
        title = json.optString("title");
        subtitle = json.optString("subtitle");
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    private ContinueData(Parcel in) {
        serviceId = in.readInt();
        type = in.readInt();
        titleId = in.readString();
        episodeId = in.readString();
        imageUrl = in.readString();
        title = in.readString();
        subtitle = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(serviceId);
        out.writeInt(type);
        out.writeString(titleId);
        out.writeString(episodeId);
        out.writeString(imageUrl);
        out.writeString(title);
        out.writeString(subtitle);
    }

    /**
     * Android uses this to rebuild instances from a Parcel, through the private constructor.
     */
    public static final Creator<ContinueData> CREATOR = new Creator<ContinueData>() {
        @Override
        public ContinueData createFromParcel(Parcel source) {
            return new ContinueData(source);
        }

        @Override
        public ContinueData[] newArray(int size) {
            return new ContinueData[size];
        }
    };
}
