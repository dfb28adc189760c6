package customdata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.command.request.TitleCacheRequest;
import com.ixvano.android.danimestb.providers.MediaProvider;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.http.UserStatusSender;
import util.AccountActions;

/**
 * Refreshes the cached titles of one category: one titleList call per cached genre of the
 * category, in one batch, each with the genre id as its call id. Runs after GenreCacheRequest;
 * refresh is set when that request brought new genres, and then the cache time is not waited for.
 */
public final class ResponseCollector extends TitleCacheRequest {

    public ResponseCollector(MyApplication app, int requestType, int category, boolean refresh) {
        super(app, category);
        setCacheInfo(requestType, TimeUnit.HOURS.toMillis(1L));
        setNoCache(refresh);
    }

    @Override
    protected final void buildRequest() throws JSONException {
        SQLiteDatabase db = new MediaProvider.DatabaseHelper(MyApplication.getInstance().getApplicationContext())
                .getReadableDatabase();
        Cursor cursor = db.query("genres", new String[]{"genre_id"}, "category = ? AND service_id = ?",
                new String[]{Integer.toString(category), Integer.toString(serviceId)}, null, null, "_id");
        JSONArray requests = new JSONArray();
        while (cursor.moveToNext()) {
            JSONObject params = new JSONObject();
            params.put("genreId", cursor.getString(0));
            params.put("sortType", 0);
            params.put("limit", 50);
            params.put("offset", 0);
            requests.put(buildRequestBody(params, "titleList", cursor.getString(0)));
        }
        AccountActions.closeQuietly(cursor);
        db.close();
        UserStatusSender sender = createHeaders();
        sender.setTimeout(60000);
        sender.sendUserStatus(serviceId, 2131362041, requests, this);
    }
}
