/*
 * Holds one listed video title or episode, built from a JSON content record, a database cursor row
 * or a Parcel, and written back to a Parcel to pass between components. Each source fills a
 * different subset of fields, and the rest keep Java defaults. writeToParcel and the Parcel
 * constructor must keep the same field order, and booleans travel as 1/0 ints.
 */
package app.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import app.ui.support.JsonObjectResult;

public final class ContentItem2 implements Parcelable {

    public int category;
    public int serviceId;
    public String titleId;
    public String targetGenreId;
    public String genreId;
    public String titleName;
    public String thumbnail720pUrl;
    public String thumbnailUrl;
    public String episodeText;
    public String episodeTitle;
    public String episodeId;
    public String contentType;
    public boolean downloaded;
    public boolean animeSong;
    /**
     * Exposed only through isAgeLimited, where 2 is the only value that counts as limited. A
     * missing JSON key or a row read from a cursor leaves it at 0, which reads as not limited.
     */
    private int ageLimitType;
    public String remarks;
    public boolean enabled;
    public int rank;
    public String note;
    /** Position in the playback screen's episode list; set there, not stored. */
    public int index;

    public ContentItem2() {
    }

    public boolean isAgeLimited() {
        return ageLimitType == 2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the wire format that ContentItem2(Parcel) reads back. index is not written, so
     * it comes back as 0 after a round trip.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(category);
        out.writeInt(serviceId);
        out.writeString(titleId);
        out.writeString(targetGenreId);
        out.writeString(genreId);
        out.writeString(titleName);
        out.writeString(thumbnail720pUrl);
        out.writeString(thumbnailUrl);
        out.writeString(episodeText);
        out.writeString(episodeTitle);
        out.writeString(episodeId);
        out.writeString(contentType);
        out.writeInt(downloaded ? 1 : 0);
        out.writeInt(animeSong ? 1 : 0);
        out.writeInt(ageLimitType);
        out.writeInt(enabled ? 1 : 0);
        out.writeInt(rank);
        // note is written before remarks, against declaration order, and the reader follows the
        // same order.
        out.writeString(note);
        out.writeString(remarks);
    }

    public ContentItem2(Parcel in) {
        category = in.readInt();
        serviceId = in.readInt();
        titleId = in.readString();
        targetGenreId = in.readString();
        genreId = in.readString();
        titleName = in.readString();
        thumbnail720pUrl = in.readString();
        thumbnailUrl = in.readString();
        episodeText = in.readString();
        episodeTitle = in.readString();
        episodeId = in.readString();
        contentType = in.readString();
        downloaded = in.readInt() == 1;
        animeSong = in.readInt() == 1;
        ageLimitType = in.readInt();
        enabled = in.readInt() == 1;
        rank = in.readInt();
        note = in.readString();
        remarks = in.readString();
    }

    /**
     * videoTitleId and videoTitleName are required and throw JSONException when missing, while the
     * other keys are optional. Flag keys count as true only when their integer value is exactly 1.
     * category, genreId, rank, enabled, note and remarks are not set here.
     */
    public ContentItem2(int serviceId, String targetGenreId, JsonObjectResult content)
            throws JSONException {
        this.serviceId = serviceId;
        this.targetGenreId = targetGenreId;
        this.titleId = content.getString("videoTitleId");
        this.titleName = content.getString("videoTitleName");
        this.thumbnail720pUrl = content.optString("titleThumbnail720pUrl");
        this.thumbnailUrl = content.optString("titleThumbnailUrl");
        this.episodeText = content.optString("episodeText");
        this.episodeTitle = content.optString("episodeTitleName");
        this.episodeId = content.optString("episodeId");
        this.contentType = content.getContentTypeOrDefault("title", "episode");
        this.downloaded = content.optInt("isDownloaded") == 1;
        this.animeSong = content.optInt("isAnimeSong") == 1;
        this.ageLimitType = content.optInt("ageLimitType");
    }

    /**
     * Each column lookup throws IllegalArgumentException if that column is absent from the
     * cursor's projection. ageLimitType, enabled, rank, note and remarks are not read, so they
     * stay at their defaults.
     */
    public ContentItem2(Cursor cursor) {
        this.category = cursor.getInt(cursor.getColumnIndexOrThrow("category"));
        this.serviceId = cursor.getInt(cursor.getColumnIndexOrThrow("service_id"));
        this.titleId = cursor.getString(cursor.getColumnIndexOrThrow("video_title_id"));
        this.targetGenreId = cursor.getString(cursor.getColumnIndexOrThrow("target_genre_id"));
        this.genreId = cursor.getString(cursor.getColumnIndexOrThrow("genre_id"));
        this.titleName = cursor.getString(cursor.getColumnIndexOrThrow("video_title_name"));
        this.thumbnail720pUrl = cursor.getString(cursor.getColumnIndexOrThrow(
                "title_thumbnail720p_url"));
        this.thumbnailUrl = cursor.getString(cursor.getColumnIndexOrThrow(
                "title_thumbnail_url"));
        this.episodeText = cursor.getString(cursor.getColumnIndexOrThrow("episode_text"));
        this.episodeTitle = cursor.getString(cursor.getColumnIndexOrThrow(
                "episode_title_name"));
        this.episodeId = cursor.getString(cursor.getColumnIndexOrThrow("episode_id"));
        this.contentType = cursor.getString(cursor.getColumnIndexOrThrow("content_type"));
        this.downloaded = cursor.getInt(cursor.getColumnIndexOrThrow("is_downloaded")) == 1;
        this.animeSong = cursor.getInt(cursor.getColumnIndexOrThrow("is_anime_song")) == 1;
    }

    /**
     * Lets Parcel rebuild single values and typed lists of this class, as TitleEpisodes and
     * TitleDetail do when they restore nested episodes.
     */
    public static final Creator<ContentItem2> CREATOR = new Creator<ContentItem2>() {
        @Override
        public ContentItem2 createFromParcel(Parcel in) {
            return new ContentItem2(in);
        }

        @Override
        public ContentItem2[] newArray(int size) {
            return new ContentItem2[size];
        }
    };
}
