/*
 * Enumerates three search modes, each carrying an index name, codes, a label resource and flags
 * for content-versus-person URI and song results. getContentUri picks the contents provider URI
 * when contentsUri is true and the persons URI otherwise. So both title modes query contents and
 * ANIME_CAST queries persons. Parceling writes the ordinal followed by every field. The creator
 * looks up the constant by that ordinal and reassigns its fields from the parcel.
 */
package app.anime;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import app.provider.ContentsContract;
import app.provider.PersonsContract;

public enum SearchType implements Parcelable {

    ANIME_CONTENTS("IndexSearchTitle", "1", null, true, 2131689688, false),
    ANIME_SONG_CONTENTS("IndexSearchTitle", "1", null, true, 2131689686, true),
    ANIME_CAST("IndexSearchCast", "3", "cast", false, 2131689687, false);

    private String indexName;
    private String searchCode;
    private String searchType;
    private boolean contentsUri;
    private String castKey;
    private int labelResId;
    private boolean song;

    /**
     * The second argument sc is stored as searchType and the third, st, as castKey. searchCode is
     * set to "17" for every constant. For example, ANIME_CAST ends up with searchType "3", castKey
     * "cast" and searchCode "17".
     */
    private SearchType(String idx, String sc, String st, boolean u, int l, boolean s) {
        this.indexName = idx;
        this.searchCode = "17";
        this.searchType = sc;
        this.contentsUri = u;
        this.castKey = st;
        this.labelResId = l;
        this.song = s;
    }

    public int describeContents() {
        return 0;
    }

    public Uri getContentUri() {
        return contentsUri ? ContentsContract.CONTENT_URI : PersonsContract.CONTENT_URI;
    }

    public String getSearchType() {
        return searchType;
    }

    public int getLabelResId() {
        return labelResId;
    }

    public String getSearchCode() {
        return searchCode;
    }

    public boolean isSong() {
        return song;
    }

    public boolean isContentsUri() {
        return contentsUri;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
        dest.writeString(indexName);
        dest.writeString(searchCode);
        dest.writeString(searchType);
        dest.writeInt(contentsUri ? 1 : 0);
        dest.writeString(castKey);
        dest.writeInt(labelResId);
        dest.writeInt(song ? 1 : 0);
    }

    public static final Parcelable.Creator<SearchType> CREATOR = new Parcelable.Creator() {
        public SearchType createFromParcel(Parcel source) {
            SearchType result = SearchType.values()[source.readInt()];
            result.indexName = source.readString();
            result.searchCode = source.readString();
            result.searchType = source.readString();
            result.contentsUri = source.readInt() == 1;
            result.castKey = source.readString();
            result.labelResId = source.readInt();
            result.song = source.readInt() == 1;
            return result;
        }
        public SearchType[] newArray(int size) {
            return new SearchType[size];
        }
    };

}
