/*
 * Reads the cached refresh time and last-modified string for one resource type and service from
 * the cache content provider.
 */
package app.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.ixvano.android.danimestb.providers.ProviderContract;

import util.AccountActions;

public final class RefreshRecord {

    public final long refreshTime;
    public final String lastModified;

    private RefreshRecord(Cursor cursor) {
        this.refreshTime = cursor.getLong(
                cursor.getColumnIndexOrThrow("refresh_time"));
        this.lastModified = cursor.getString(
                cursor.getColumnIndexOrThrow("last_modified_string"));
    }

    public static RefreshRecord find(Context context, int resourceType, int serviceId) {
        // The key joins the two numbers with a colon; for example, resource type 3 and service 7
        // give "3:7".
        String requestId = resourceType + ":" + serviceId;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(
                ProviderContract.CacheContract.CONTENT_URI, null,
                "request_id = ?",
                new String[]{requestId}, null);
        RefreshRecord record = null;
        // Returns null when the provider gives no cursor or no matching row.
        if (cursor != null && cursor.moveToFirst()) {
            record = new RefreshRecord(cursor);
        }
        AccountActions.closeQuietly(cursor);
        return record;
    }
}
