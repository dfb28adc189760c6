/*
 * Holds a title's episode list, its sort type and the episode to focus, parsed from the
 * titleContents.title.episodeContents JSON or restored from a Parcel. While parsing, it finds the
 * focus episode in the list and keeps its position as focusIndex.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.support.JsonObjectResult;

public final class TitleEpisodes implements Parcelable {

    public String titleId;
    public String focusEpisodeId;
    public boolean playFromBeginning;
    public int sortType;
    public int episodeCount;
    public final ArrayList<ContentItem2> episodes = new ArrayList<>();
    private int focusIndex;

    public TitleEpisodes() {
    }

    public int getFocusIndex() {
        return focusIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(titleId);
        dest.writeString(focusEpisodeId);
        dest.writeInt(playFromBeginning ? 1 : 0);
        dest.writeInt(sortType);
        dest.writeInt(episodeCount);
        dest.writeInt(focusIndex);
        // The typed list is written last and read last by readTypedList. ContentItem2.index is not
        // carried.
        dest.writeTypedList(episodes);
    }

    public TitleEpisodes(Parcel source) {
        titleId = source.readString();
        focusEpisodeId = source.readString();
        playFromBeginning = source.readInt() == 1;
        sortType = source.readInt();
        episodeCount = source.readInt();
        focusIndex = source.readInt();
        source.readTypedList(episodes, ContentItem2.CREATOR);
    }

    /**
     * episodeCount comes from the response and is not checked against the number of entries in
     * episodes.
     */
    public TitleEpisodes(JSONObject json) throws JSONException {
        JSONObject titleContents = json.getJSONObject("titleContents");
        JSONObject title = titleContents.getJSONObject("title");
        titleId = title.getString("videoTitleId");
        episodeCount = title.getInt("episodeCount");
        focusEpisodeId = title.optString("focusEpisodeId");
        // A missing flag defaults to 1, so playFromBeginning is true unless the response sends 0;
        // any nonzero value counts as true.
        playFromBeginning = title.optInt("playFromBeginningFlag", 1) != 0;
        JSONObject episodeContents = title.getJSONObject("episodeContents");
        sortType = episodeContents.getInt("sortType");
        // Stays 0 when focusEpisodeId matches no episode. When several episodes match, the last
        // one wins.
        focusIndex = 0;
        JSONArray jEpisodes = episodeContents.getJSONArray("episodeList");
        for (int i = 0; i < jEpisodes.length(); ++i) {
            JsonObjectResult episodeResult = (JsonObjectResult) jEpisodes.getJSONObject(i);
            // Each episode carries only its id, name, text, thumbnail and flags; serviceId,
            // titleId and the other ContentItem2 fields keep their defaults.
            ContentItem2 item = new ContentItem2();
            item.episodeId = episodeResult.getString("videoEpisodeId");
            item.episodeTitle = episodeResult.optString("episodeName");
            item.episodeText = episodeResult.optString("episodeText");
            item.thumbnailUrl = episodeResult.optString("thumbnailUrl");
            item.downloaded = episodeResult.optInt("isDownloaded") == 1;
            item.animeSong = episodeResult.optInt("isAnimeSong") == 1;
            // For example, with episodes A, B, C and focusEpisodeId B, focusIndex becomes 1.
            if (TextUtils.equals(item.episodeId, focusEpisodeId)) {
                focusIndex = i;
            }
            episodes.add(item);
        }
    }

    public static final Creator<TitleEpisodes> CREATOR = new Creator<TitleEpisodes>() {
        @Override
        public TitleEpisodes createFromParcel(Parcel source) {
            return new TitleEpisodes(source);
        }

        @Override
        public TitleEpisodes[] newArray(int size) {
            return new TitleEpisodes[size];
        }
    };
}
