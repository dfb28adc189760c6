/*
 * Fetches one page of titles in a genre. buildRequest sends a single titleList JSON-RPC call with
 * the genre id, sort type 0, a page size of 50 and the given offset. parseResponse2 turns the lone
 * result into a WorkList holding the page's ContentItem2 entries and the server's totalCount.
 * onComplete lets later pages finish quietly on error codes 1 or 99 instead of running the
 * inherited handling.
 */
package com.ixvano.android.danimestb.command.request;

import androidx.fragment.app.FragmentActivity;

import app.anime.WorkList;
import app.http.HttpClient;
import app.http.UserStatusSender;
import app.model.ContentItem2;
import app.ui.support.JsonObjectResult;

import com.ixvano.android.danimestb.command.Command;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GenreTitlesRequest extends JsonRpcRequest {
    private final String genreId;
    private final long offset;

    public GenreTitlesRequest(FragmentActivity activity, int serviceId, String genreId, long offset) {
        // fallbackOnParseError is true only when offset is above zero. A first page therefore
        // shows server error dialogs or URLs and lets parse errors propagate, while later pages do
        // neither.
        super(activity, serviceId, offset > 0);
        this.genreId = genreId;
        this.offset = offset;
    }

    @Override
    protected final void parseResponse2(HttpClient.Response response)
            throws Command.QuitException, Request.RequestException, JSONException {
        final ApiResponse apiResponse = getResultObject(response);
        JSONObject obj = apiResponse.getResult();
        ArrayList<ContentItem2> list = new ArrayList<ContentItem2>();
        JSONArray arr = obj.optJSONArray("titleList");
        // A missing titleList gives an empty page rather than an error.
        int len = arr != null ? arr.length() : 0;
        for (int i = 0; i < len; i++) {
            JsonObjectResult json = (JsonObjectResult)arr.getJSONObject(i);
            ContentItem2 item = new ContentItem2(serviceId, genreId, json);
            list.add(item);
        }
        // totalCount is required: getLong throws JSONException when it is absent, even if titles
        // were parsed.
        long totalCount = obj.getLong("totalCount");
        WorkList work = new WorkList();
        work.setWorks(list);
        work.setCount(totalCount);
        succeed(response, work);
    }

    @Override
    public final void onComplete(HttpClient client, HttpClient.Response response) {
        // For example, offset 50 with a non-304 failure and error code 99 calls complete(response)
        // and returns. Offset 0, a 304, or any other code goes to super.
        if (offset != 0) {
            if (!response.isSuccess()) {
                if (response.getStatusCode() != 304) {
                    if (response.getErrorCode() == 1
                            || response.getErrorCode() == 99) {
                        // Follow-up pages finish without the default error handling
                        complete(response);
                        return;
                    }
                }
            }
        }
        super.onComplete(client, response);
    }

    @Override
    public final void buildRequest() throws JSONException {
        JSONArray requests = new JSONArray();
        JSONObject params = new JSONObject();

        params.put("genreId", genreId);
        params.put("sortType", 0);
        // Pages hold 50 items, so the next page's offset is the current offset plus 50.
        params.put("limit", 50);
        params.put("offset", offset);

        JSONObject requestObject = buildRequestBody(params, "titleList", genreId);
        requests.put(0, requestObject);

        UserStatusSender sender = createHeaders();
        sender.setTimeout(15000);
        sender.sendUserStatus(serviceId, 2131362041, requests, this);
    }
}
