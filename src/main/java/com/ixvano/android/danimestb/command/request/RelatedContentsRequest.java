/*
 * Fetches content related to a title through a "relatedContents" call and wraps the result in
 * RelatedCategories together with the series id. The series id is also the serviceId given to the
 * base class, so it keys cache records and the send call. Its 60 s timeout is four times the 15 s
 * used by the other requests here.
 */
package com.ixvano.android.danimestb.command.request;

import androidx.fragment.app.FragmentActivity;

import app.http.HttpClient.Response;
import app.http.UserStatusSender;
import app.model.RelatedCategories;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RelatedContentsRequest extends JsonRpcRequest {

    private final int seriesId;

    private final String videoTitleId;

    public RelatedContentsRequest(FragmentActivity activity, int seriesId, String videoTitleId) {
        // Passes true where the other requests in this package pass false.
        super(activity, seriesId, true);
        this.seriesId = seriesId;
        this.videoTitleId = videoTitleId;
    }

    @Override
    protected final void parseResponse2(Response response)
            throws QuitException, RequestException, JSONException {
        JSONObject data = getResultObject(response).getResult();
        RelatedCategories result = new RelatedCategories(seriesId, data);
        // The Response is argument 0 and the categories are argument 1.
        succeed(response, result);
    }

    @Override
    public final void buildRequest() throws JSONException {
        JSONArray requestObjects = new JSONArray();
        JSONObject parames = new JSONObject();
        parames.put("videoTitleId", videoTitleId);
        JSONObject jsonObject = buildRequestBody(parames,
                "relatedContents", videoTitleId);
        requestObjects.put(0, jsonObject);
        UserStatusSender userStatusSender = createHeaders();
        userStatusSender.setTimeout(60000);
        userStatusSender.sendUserStatus(seriesId, 2131362039, requestObjects,
                this);
    }

}
