/*
 * Holds a free-text search key as a parcelable search item. buildParams sends the key as form
 * fields along with a fixed length. showDialog hands this object to a KeyVisualRequest, and the
 * result reaches the callback through CommandResultHandler, which passes on whatever list the
 * command carries. Label and summary are the same formatted string resource with the key inserted.
 * Until setSearchKey is called the key is null.
 */
package app.anime;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.FragmentActivity;

import app.http.HttpClient;
import app.request.KeyVisualRequest;

public final class SearchContents extends SearchItemBase implements Parcelable {

    private String searchKey;

    public SearchContents() {
    }

    @Override
    public HttpClient.FormBody buildParams() {
        HttpClient.FormBody fb = new HttpClient.FormBody();
        fb.add("searchKey", searchKey);
        // The length field is sent as the decimal string "300".
        fb.add("length", Long.toString(300));
        return fb;
    }

    @Override
    public String getSummary(FragmentActivity activity) {
        return getLabel(activity);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getLabel(Context context) {
        return context.getString(2131689689, searchKey);
    }

    @Override
    public void showDialog(FragmentActivity activity, int requestCode, DialogInterface.OnClickListener listener, ResultCallback callback) {
        KeyVisualRequest req = new KeyVisualRequest(activity, this, requestCode);
        req.setDialogListener(listener);
        req.start(new CommandResultHandler(callback));
    }

    public void setSearchKey(String key) {
        searchKey = key;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the key is parceled, and the Parcel constructor reads that single string back.
        dest.writeString(searchKey);
    }

    public static final Parcelable.Creator<SearchContents> CREATOR = new Parcelable.Creator() {
        public SearchContents createFromParcel(Parcel source) {
            return new SearchContents(source);
        }
        public SearchContents[] newArray(int size) {
            return new SearchContents[size];
        }
    };

    SearchContents(Parcel source) {
        this.searchKey = source.readString();
    }

}
