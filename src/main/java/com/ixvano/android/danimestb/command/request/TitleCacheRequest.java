/*
 * Base for requests that replace the cached titles of one category. Subclasses build and send the
 * calls. parseResponse2 expects a batch array and works inside one transaction: it deletes the
 * category's titles for this request's service, then for each successful entry stores the genre's
 * totalCount in genres and inserts one titles row per titleList item. Entries carrying an error
 * are skipped. After the commit it notifies observers of GenreContentsUris.CONTENT_URI and reports
 * success, and when getRequestType() is 3 it also refreshes recommendations.
 */
package com.ixvano.android.danimestb.command.request;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.http.HttpClient;
import app.ui.support.JsonArrayResult;
import app.ui.support.JsonObjectResult;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.command.Command;
import com.ixvano.android.danimestb.providers.MediaProvider;
import com.ixvano.android.danimestb.providers.ProviderContract;
import com.ixvano.android.danimestb.service.UpdateRecommendationsJobService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TitleCacheRequest extends JsonRpcRequest {
    protected final int category;

    protected TitleCacheRequest(MyApplication app, int category) {
        // Passes 2 as serviceId and true as fallbackOnParseError, so error entries show no dialog
        // or URL.
        super(app, 2, true);
        this.category = category;
    }

    @Override
    protected final void parseResponse2(HttpClient.Response response)
            throws Command.QuitException, JSONException {
        int serviceId = this.serviceId;
        int category = this.category;
        Context context = MyApplication.getInstance().getApplicationContext();
        MediaProvider.DatabaseHelper helper = new MediaProvider.DatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.beginTransaction();
            // Unlike the genre cache, every title of this category and service is deleted before
            // the rows are rebuilt.
            db.delete("titles", "category = ? AND service_id = ?",
                      new String[]{ Integer.toString(category),
                                    Integer.toString(serviceId) });

            JsonArrayResult results = response.getJsonArray();
            for (int fetchIndex = 0; fetchIndex < results.length(); fetchIndex++) {
                JSONObject genreJsonParent = results.getJSONObject(fetchIndex);
                // The entry id is read before the error check, so an error entry without an id
                // still throws. Each row keeps two ids: this one as target_genre_id and the
                // result's genreId as genre_id.
                String genreIdString = genreJsonParent.getString("id");
                ApiResponse apiResponse = parseResponseObject(genreJsonParent);
                if (!apiResponse.isError()) {
                    JSONObject genreJson = apiResponse.getResult();
                    String genreIdValueString = genreJson.getString("genreId");
                    int totalCountValue = genreJson.getInt("totalCount");
                    ContentValues cv = new ContentValues();
                    cv.put("total_count", totalCountValue);
                    // The update matches on genre_id alone, so every genres row with that id gets
                    // the count, whatever its category or service.
                    db.update("genres",
                              cv,
                              "genre_id = ?",
                              new String[]{ genreIdValueString });
                    JSONArray titles = genreJson.getJSONArray("titleList");
                    for (int titleIndex = 0; titleIndex < titles.length(); titleIndex++) {
                        JsonObjectResult title = (JsonObjectResult)titles.getJSONObject(titleIndex);
                        ContentValues values = new ContentValues();

                        values.put("target_genre_id", genreIdString);
                        values.put("category", category);
                        values.put("service_id", serviceId);
                        values.put("genre_id", genreIdValueString);
                        // videoTitleId and videoTitleName are required: getString throws and the
                        // whole transaction rolls back. The opt fields fall back to an empty
                        // string or 0.
                        values.put("video_title_id", title.getString("videoTitleId"));
                        values.put("video_title_name", title.getString("videoTitleName"));
                        values.put("title_thumbnail720p_url", title.optString("titleThumbnail720pUrl"));
                        values.put("title_thumbnail_url", title.optString("titleThumbnailUrl"));
                        values.put("episode_text", title.optString("episodeText"));
                        values.put("episode_title_name", title.optString("episodeTitleName"));
                        values.put("episode_id", title.optString("episodeId"));
                        values.put("content_type", title.getContentTypeOrDefault("title", "episode"));
                        values.put("is_downloaded", title.optInt("isDownloaded"));
                        values.put("is_anime_song", title.optInt("isAnimeSong"));
                        db.insert("titles", null, values);
                    }
                }
            }
            // This is reached only after all rows are inserted. Any exception before it leaves the
            // transaction to roll back.
            db.setTransactionSuccessful();
        } finally {
            // endTransaction throws IllegalStateException when no transaction is open. It is
            // swallowed so helper.close still closes the database.
            try {
                db.endTransaction();
            }
            catch (IllegalStateException e) { /* ignored */ }
            helper.close();
        }
        // The notification follows the commit, so observers see the new titles.
        MyApplication.getInstance().getApplicationContext().getContentResolver().notifyChange(ProviderContract.GenreContentsUris.CONTENT_URI, null);
        succeed(response);
        if (getRequestType() == 3) {
            new UpdateRecommendationsJobService().refreshRecommendations(MyApplication.getInstance().getApplicationContext());
        }
    }
}
