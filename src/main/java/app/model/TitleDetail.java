/*
 * Holds the detail of one video title, parsed from a titleContents.title JSON object together with
 * the focused episode and the episode list, and it can be passed through a Parcel. The delivery
 * type and the restricted flag decide whether the title is playable or reported as
 * delivery-restricted. The JSON constructor sets only the focused episode's id and leaves
 * episodeList null, so a caller must assign episodeList before the object is parceled.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.support.JsonObjectResult;

public final class TitleDetail implements Parcelable {

    public final int category;
    public String titleId;
    public int deliverType;
    public String titleName;
    public String titleNameUpper;
    public String titleNameLower;
    public String indexImageUrl;
    public String titleImageUrl;
    private int ageLimitType;
    public int runningTime;
    public int favoriteStatus;
    public boolean animeSong;
    public boolean downloaded;
    public String titleDetail;
    /**
     * The JSON constructor does not set this, so it is false unless it came from a Parcel.
     */
    private boolean restricted;
    public ContentItem2 episode;
    public TitleEpisodes episodeList;
    public int quality;

    /**
     * Most title keys are required and throw JSONException when missing. indexImageUrl, the flags,
     * ageLimitType, runningTime and quality are optional. The cast on title assumes the tree holds
     * JsonObjectResult objects.
     */
    public TitleDetail(int category, JSONObject json) throws JSONException {
        this.category = category;
        JSONObject titleContents = json.getJSONObject("titleContents");
        JsonObjectResult title = (JsonObjectResult) titleContents.getJSONObject("title");
        titleId = title.getString("videoTitleId");
        titleName = title.getString("titleName");
        titleNameUpper = title.getString("titleNameUpper");
        titleNameLower = title.getString("titleNameLower");
        indexImageUrl = title.optString("indexImageUrl");
        titleImageUrl = title.getString("titleImageUrl");
        downloaded = title.optInt("isDownloaded") == 1;
        animeSong = title.optInt("isAnimeSong") == 1;
        ageLimitType = title.optInt("ageLimitType");
        runningTime = title.optInt("runningTime");
        favoriteStatus = title.getIntOneOf("fav", 0, 1, 2, 3);
        deliverType = title.getIntOneOf("deliverType", 1, 2, 4, 5, 6);
        titleDetail = title.getString("titleDetail");
        quality = title.optInt("quality");
        // Only the episode id is taken from episodeContents; TitleEpisodes parses the full episode
        // list from the same response.
        JsonObjectResult episodeBasic = (JsonObjectResult) title.optJSONObject("episodeContents");
        if (episodeBasic != null) {
            ContentItem2 episode = new ContentItem2();
            episode.episodeId = episodeBasic.getString("videoEpisodeId");
            this.episode = episode;
        }
    }

    public boolean isAgeLimited() {
        return ageLimitType == 2;
    }

    public boolean isDeliveryRestricted() {
        // For example, deliverType 5 counts as restricted even when restricted is false, and such
        // a title is never playable.
        return deliverType == 5 || restricted;
    }

    public boolean isPlayable() {
        // Types 1, 2 and 6 play unless restricted, while type 4 is neither playable nor
        // delivery-restricted.
        return (deliverType == 1 || deliverType == 2 || deliverType == 6) && !restricted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(category);
        out.writeString(titleId);
        out.writeString(titleName);
        out.writeString(titleNameUpper);
        out.writeString(titleNameLower);
        out.writeString(indexImageUrl);
        out.writeString(titleImageUrl);
        out.writeInt(downloaded ? 1 : 0);
        out.writeInt(animeSong ? 1 : 0);
        out.writeInt(ageLimitType);
        out.writeInt(runningTime);
        out.writeInt(favoriteStatus);
        out.writeInt(deliverType);
        out.writeString(titleDetail);
        out.writeInt(restricted ? 1 : 0);
        // A 1/0 flag comes before the optional episode so the reader knows whether a ContentItem2
        // follows.
        out.writeInt(episode != null ? 1 : 0);
        if (episode != null) {
            episode.writeToParcel(out, flags);
        }
        // This is written unconditionally, so episodeList must be non-null here. The reader always
        // expects a TitleEpisodes block before quality.
        episodeList.writeToParcel(out, flags);
        out.writeInt(quality);
    }

    public TitleDetail(Parcel in) {
        category = in.readInt();
        titleId = in.readString();
        titleName = in.readString();
        titleNameUpper = in.readString();
        titleNameLower = in.readString();
        indexImageUrl = in.readString();
        titleImageUrl = in.readString();
        downloaded = in.readInt() == 1;
        animeSong = in.readInt() == 1;
        ageLimitType = in.readInt();
        runningTime = in.readInt();
        favoriteStatus = in.readInt();
        deliverType = in.readInt();
        titleDetail = in.readString();
        restricted = in.readInt() == 1;
        episode = in.readInt() == 1 ? ContentItem2.CREATOR.createFromParcel(in) : null;
        episodeList = TitleEpisodes.CREATOR.createFromParcel(in);
        quality = in.readInt();
    }

    public static final Creator<TitleDetail> CREATOR = new Creator<TitleDetail>() {
        @Override
        public TitleDetail createFromParcel(Parcel in) {
            return new TitleDetail(in);
        }

        @Override
        public TitleDetail[] newArray(int size) {
            return new TitleDetail[size];
        }
    };
}
