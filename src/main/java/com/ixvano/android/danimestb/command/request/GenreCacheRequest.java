/*
 * Refreshes the cached genre tree for one service and category. buildRequest reads this category's
 * default genres from the local genres table and sends one batched genreList JSON-RPC call for
 * each default genre of this request's service. parseResponse2 receives the batch array and works
 * inside one transaction: it deletes the category's non-default genres for the service, then saves
 * each returned genre and its genreList children. Entries that carry an error are skipped. After
 * the commit it notifies observers of ContentsUris.CONTENT_URI and reports success with true.
 */
package com.ixvano.android.danimestb.command.request;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.http.HttpClient;
import app.http.UserStatusSender;
import app.model.Genre;
import app.ui.support.JsonArrayResult;
import util.AccountActions;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.command.Command;
import com.ixvano.android.danimestb.providers.MediaProvider;
import com.ixvano.android.danimestb.providers.ProviderContract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GenreCacheRequest extends JsonRpcRequest {
    private final int category;
    private static final long CACHE_DURATION = TimeUnit.HOURS.toMillis(1L);

    public GenreCacheRequest(MyApplication app, int serviceId, int category)
    {
        // Passes true for fallbackOnParseError. Error entries therefore show no dialog or URL, and
        // only login or age-check requests end the command.
        super(app, 2, true);
        // setCacheInfo gets the constructor's serviceId argument with the one-hour CACHE_DURATION,
        // not the value passed to super.
        setCacheInfo(serviceId, CACHE_DURATION);
        setNoCache(false);
        this.category = category;
    }

    @Override
    protected final void parseResponse2(HttpClient.Response response)
            throws Command.QuitException, JSONException {
        int serviceId = this.serviceId;
        int category = this.category;
        JsonArrayResult results = response.getJsonArray();
        Context context = MyApplication.getInstance().getApplicationContext();
        MediaProvider.DatabaseHelper helper = new MediaProvider.DatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.beginTransaction();
            // Default genres (default_genre = 1) are kept because buildRequest reads them to build
            // the next batch. Every other genre of this category and service is replaced by the
            // response.
            db.delete("genres", "category = ? AND service_id = ? AND default_genre != 1",
                      new String[]{ Integer.toString(category), Integer.toString(serviceId) });

            for (int genreIndex = 0; genreIndex < results.length(); genreIndex++) {
                JSONObject genreJsonParent = results.getJSONObject(genreIndex);
                ApiResponse apiResponse = parseResponseObject(genreJsonParent);
                // A login or age-check error throws QuitException from parseResponseObject. No
                // successful mark is set, so the finally block rolls back the delete and any rows
                // already saved.
                if (!apiResponse.isError()) {
                    // The response id echoes the default genre's genreId, which buildRequest used
                    // as the request id. It decides which children are marked topGenre.
                    String genreId = genreJsonParent.getString("id");
                    JSONObject genreJson = apiResponse.getResult();

                    Genre genre = new Genre(category, serviceId, genreJson, false);
                    genre.save(db);
                    // A result without genreList throws JSONException, which rolls back the whole
                    // batch and propagates, since array bodies get no fallback.
                    JSONArray children = genreJson.getJSONArray("genreList");

                    for (int childIndex = 0; childIndex < children.length(); childIndex++) {
                        JSONObject genreChildJson = children.getJSONObject(childIndex);
                        Genre childGenre = new Genre(category, serviceId, genreChildJson, true);
                        childGenre.topGenre = TextUtils.equals(childGenre.parentGenreId, genreId);
                        childGenre.save(db);
                    }
                }
            }
            // This is reached only after every entry is saved. An exception earlier leaves the
            // transaction unmarked, so endTransaction rolls it back.
            db.setTransactionSuccessful();
        } finally {
            // endTransaction throws IllegalStateException when no transaction is open, for example
            // if beginTransaction itself failed. Swallowing it lets db.close still run.
            try {
                db.endTransaction();
            }
            catch (IllegalStateException e) { /* ignored */ }
            db.close();
        }
        // Observers are notified only after the commit, so they read the new rows.
        MyApplication.getInstance().getApplicationContext().getContentResolver().notifyChange(ProviderContract.ContentsUris.CONTENT_URI, null);
        succeed(response, true);
    }

    @Override
    public final void onFailed() {
    }

    @Override
    public final void onComplete(Command.CommandResult result) {
        Objects.toString(result.getException());
    }

    @Override
    protected final void buildRequest() throws JSONException {
        Context context = MyApplication.getInstance().getApplicationContext();
        MediaProvider.DatabaseHelper helper = new MediaProvider.DatabaseHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        // Only default genres of this category are read, in _id order. These seed the request
        // batch.
        Cursor cursor = db.query("genres", null,
                "default_genre = 1 AND category = ?",
                new String[]{ Integer.toString(this.category) },
                null, null, "_id");
        ArrayList<Genre> genreList = new ArrayList<>();
        // On an empty cursor moveToFirst leaves isAfterLast true, so the loop adds nothing and the
        // batch is empty.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            genreList.add(new Genre(cursor));
            cursor.moveToNext();
        }
        // The cursor and database are closed before the network call, so no connection stays open
        // while waiting.
        AccountActions.closeQuietly(cursor);
        db.close();

        JSONArray requests = new JSONArray();
        int batchIndex = 0;
        Iterator iterator = genreList.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            Genre g = (Genre)iterator.next();
            // Default genres of other services are skipped. For example, with three default rows
            // of which two match, the batch holds indexes 0 and 1.
            if (g.serviceId == serviceId) {
                JSONObject params = new JSONObject();
                params.put("genreId", g.genreId);
                JSONObject requestObject = buildRequestBody(params, "genreList", g.genreId);
                // Only matching genres advance batchIndex, so batch indexes stay contiguous (0, 1, 2…). If
                // none match, an empty batch is sent.
                requests.put(batchIndex, requestObject);
                batchIndex++;
            }
        }

        UserStatusSender sender = createHeaders();
        // The timeout covers the whole batch and is four times the 15000 used by the single-call
        // requests.
        sender.setTimeout(60000);
        sender.sendUserStatus(this.serviceId, 2131362037, requests, this);
    }

}
