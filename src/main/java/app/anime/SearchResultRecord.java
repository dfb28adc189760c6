/*
 * Parcelable value holder with two int codes and a name, all public and mutable. writeToParcel
 * writes firstCode, secondCode, then name. The creator reads them back into a new instance in that
 * exact order. Changing one order without the other would swap the two ints or misread the string.
 */
package app.anime;

import android.os.Parcel;
import android.os.Parcelable;

public final class SearchResultRecord implements Parcelable {

    public int firstCode;
    public int secondCode;
    public String name;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(firstCode);
        dest.writeInt(secondCode);
        dest.writeString(name);
    }

    public static final Parcelable.Creator<SearchResultRecord> CREATOR = new Parcelable.Creator() {
        public SearchResultRecord createFromParcel(Parcel source) {
            SearchResultRecord result = new SearchResultRecord();
            result.firstCode = source.readInt();
            result.secondCode = source.readInt();
            result.name = source.readString();
            return result;
        }
        public SearchResultRecord[] newArray(int size) {
            return new SearchResultRecord[size];
        }
    };

}
