/*
 * Describes a search by genre keyword within a type id, as a parcelable search item. Its label and
 * summary both resolve the genre through Genre.findGenre and yield null when no genre matches.
 * showDialog starts a GenreTitlesRequest and routes its result through FallbackCallbackHandler, so
 * the callback gets an empty WorkList when the request fails. Parceling writes typeId then
 * keyword, and the Parcel constructor reads them back in that same order.
 */
package app.anime;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.FragmentActivity;

import app.model.Genre;
import com.ixvano.android.danimestb.command.request.GenreTitlesRequest;

public final class KeywordSearchItem extends SearchItemBase implements Parcelable {

    private final int typeId;
    private final String keyword;

    public KeywordSearchItem(int typeId, String keyword) {
        this.typeId = typeId;
        this.keyword = keyword;
    }

    @Override
    public String getSummary(FragmentActivity context) {
        Genre genre = Genre.findGenre(context, typeId, keyword);
        return genre != null ? genre.genreName : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getLabel(Context context) {
        Genre genre = Genre.findGenre(context, typeId, keyword);
        return genre != null ? genre.genreName : null;
    }

    @Override
    public void showDialog(FragmentActivity activity, int requestCode, DialogInterface.OnClickListener listener, ResultCallback callback) {
        GenreTitlesRequest req = new GenreTitlesRequest(activity, typeId, keyword, requestCode);
        req.setDialogListener(listener);
        req.start(new FallbackCallbackHandler(callback));
    }

    public String getKeyword() {
        return keyword;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(typeId);
        dest.writeString(keyword);
    }

    /**
     * Recreates items through the Parcel constructor, and newArray supplies typed arrays when a
     * Parcel reads an array of these items.
     */
    public static final Parcelable.Creator<KeywordSearchItem> CREATOR = new Parcelable.Creator() {
        public KeywordSearchItem createFromParcel(Parcel source) {
            return new KeywordSearchItem(source);
        }
        public KeywordSearchItem[] newArray(int size) {
            return new KeywordSearchItem[size];
        }
    };

    /**
     * The read order must match writeToParcel, int before string, or the fields would receive the
     * wrong values.
     */
    public KeywordSearchItem(Parcel source) {
        typeId = source.readInt();
        keyword = source.readString();
    }

}
