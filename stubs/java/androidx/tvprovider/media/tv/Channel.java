// Stand-in for androidx.tvprovider's Channel (not served): a channel row of the TV provider with the
// fields UpdateRecommendationsJobService sets and reads, written and read over ContentValues/Cursor.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;

public final class Channel {
    private final ContentValues values;

    private Channel(ContentValues values) {
        this.values = values;
    }

    public long getId() {
        Long id = values.getAsLong(TvContract.Channels._ID);
        return id == null ? -1 : id;
    }

    public String getDisplayName() {
        return values.getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME);
    }

    /** The values to insert; the row id is left to the provider. */
    public ContentValues toContentValues() {
        ContentValues copy = new ContentValues(values);
        copy.remove(TvContract.Channels._ID);
        return copy;
    }

    /** Reads the columns the cursor holds among _id, type, display name and app link. */
    public static Channel fromCursor(Cursor cursor) {
        ContentValues values = new ContentValues();
        int index = cursor.getColumnIndex(TvContract.Channels._ID);
        if (index >= 0 && !cursor.isNull(index)) {
            values.put(TvContract.Channels._ID, cursor.getLong(index));
        }
        for (String column : new String[]{TvContract.Channels.COLUMN_TYPE, TvContract.Channels.COLUMN_DISPLAY_NAME,
                TvContract.Channels.COLUMN_APP_LINK_INTENT_URI}) {
            index = cursor.getColumnIndex(column);
            if (index >= 0 && !cursor.isNull(index)) {
                values.put(column, cursor.getString(index));
            }
        }
        return new Channel(values);
    }

    public static final class Builder {
        private final ContentValues values = new ContentValues();

        public Builder setType(String type) {
            values.put(TvContract.Channels.COLUMN_TYPE, type);
            return this;
        }

        public Builder setDisplayName(String displayName) {
            values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, displayName);
            return this;
        }

        public Builder setAppLinkIntentUri(Uri uri) {
            values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, uri == null ? null : uri.toString());
            return this;
        }

        public Channel build() {
            return new Channel(new ContentValues(values));
        }
    }
}
