/*
 * Represents one genre of a service, loaded from a JSON response, a row of the local "genres"
 * table or a Parcel, and stored back with save. findGenre opens its own database helper and closes
 * it. save works on a database the caller supplies and leaves it open. save upserts by category,
 * service and genre id, so repeated saves update one row instead of adding duplicates.
 */
package app.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixvano.android.danimestb.providers.MediaProvider;

import org.json.JSONException;
import org.json.JSONObject;

import util.AccountActions;

public final class Genre implements Parcelable {

    public int category;
    public final int serviceId;
    public String genreId;
    public String genreName;
    public String parentGenreId;
    public boolean existSubGenre;
    public int levels;
    public int totalCount;
    /**
     * Neither the cursor nor the JSON constructor reads this. Callers set it before save, which
     * stores it as 1 or 0, and the Parcel carries it.
     */
    public boolean topGenre;

    public Genre(Cursor cursor) {
        category = cursor.getInt(cursor.getColumnIndexOrThrow("category"));
        serviceId = cursor.getInt(cursor.getColumnIndexOrThrow("service_id"));
        genreId = cursor.getString(cursor.getColumnIndexOrThrow("genre_id"));
        genreName = cursor.getString(cursor.getColumnIndexOrThrow("genre_name"));
        parentGenreId = cursor.getString(cursor.getColumnIndexOrThrow("parent_genre_id"));
        existSubGenre = cursor.getInt(cursor.getColumnIndexOrThrow("exist_sub_genre")) == 1;
        levels = cursor.getInt(cursor.getColumnIndexOrThrow("levels"));
        totalCount = cursor.getInt(cursor.getColumnIndexOrThrow("total_count"));
    }

    /**
     * When isResponseAddition is true, genreName and parentGenreId are required and throw
     * JSONException if missing; otherwise they are optional. totalCount becomes -1 when titleCount
     * is absent, and save treats that as unknown.
     */
    public Genre(int category, int serviceId, JSONObject json, boolean isResponseAddition)
            throws JSONException {
        this.category = category;
        this.serviceId = serviceId;
        genreId = json.getString("genreId");
        genreName = isResponseAddition ? json.getString("genreName") : json.optString("genreName");
        parentGenreId = isResponseAddition ?
                json.getString("parentGenreId") : json.optString("parentGenreId");
        existSubGenre = json.getInt("existSubGenre") == 1;
        levels = json.getInt("levels");
        totalCount = json.optInt("titleCount", -1);
    }

    public static Genre findGenre(Context context, int serviceId, String genreId) {
        SQLiteDatabase database =
                new MediaProvider.DatabaseHelper(context).getReadableDatabase();
        // Matches on service and genre id only, not on category. When several categories share a
        // genre id, the first row the query returns is used, and null is returned when no row
        // matches.
        Cursor cursor = database.query("genres", null,
                "service_id = ? AND genre_id = ?",
                new String[]{Integer.toString(serviceId), genreId}, null, null, null, null);
        Genre genre = null;
        if (cursor.moveToFirst()) {
            genre = new Genre(cursor);
        }
        AccountActions.closeQuietly(cursor);
        database.close();
        return genre;
    }

    public void save(SQLiteDatabase database) {
        // Without a genre id there is no key to match on, so nothing is written.
        if (genreId == null) {
            return;
        }
        long id = -1;
        Cursor cursor = database.query("genres",
                new String[]{"_id"},
                "category = ? AND service_id = ? AND genre_id = ?",
                new String[]{Integer.toString(category), Integer.toString(serviceId), genreId},
                null, null, null);
        if (cursor.moveToFirst()) {
            id = cursor.getLong(0);
        }
        AccountActions.closeQuietly(cursor);
        // A null name, a null parent id and a negative total count are left out of the values, so
        // an update keeps what the row already held for those columns. For example, a Genre parsed
        // without titleCount has totalCount -1 and does not overwrite a stored count.
        ContentValues values = new ContentValues();
        values.put("category", category);
        values.put("service_id", serviceId);
        if (genreId != null) {
            values.put("genre_id", genreId);
        }
        if (genreName != null) {
            values.put("genre_name", genreName);
        }
        if (parentGenreId != null) {
            values.put("parent_genre_id", parentGenreId);
        }
        values.put("exist_sub_genre", existSubGenre);
        values.put("levels", levels);
        if (totalCount >= 0) {
            values.put("total_count", totalCount);
        }
        values.put("top_genre", topGenre ? 1 : 0);
        // id stays -1 when the lookup found no row, which selects insert.
        if (id >= 0) {
            database.update("genres", values,
                    "_id = ?", new String[]{Long.toString(id)});
        } else {
            database.insert("genres", null, values);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(category);
        dest.writeInt(serviceId);
        dest.writeString(genreId);
        dest.writeString(genreName);
        dest.writeString(parentGenreId);
        dest.writeInt(existSubGenre ? 1 : 0);
        dest.writeInt(levels);
        dest.writeInt(totalCount);
        dest.writeInt(topGenre ? 1 : 0);
    }

    public Genre(Parcel source) {
        category = source.readInt();
        serviceId = source.readInt();
        genreId = source.readString();
        genreName = source.readString();
        parentGenreId = source.readString();
        existSubGenre = source.readInt() == 1;
        levels = source.readInt();
        totalCount = source.readInt();
        topGenre = source.readInt() == 1;
    }

    public static final Creator<Genre> CREATOR = new Creator<Genre>() {
        @Override
        public Genre createFromParcel(Parcel source) {
            return new Genre(source);
        }

        @Override
        public Genre[] newArray(int size) {
            return new Genre[size];
        }
    };
}
