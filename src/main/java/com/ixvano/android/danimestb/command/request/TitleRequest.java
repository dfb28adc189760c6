/*
 * Loads a title's details with a "title" call keyed by the title id, using a 15 s timeout. A
 * successful reply becomes a TitleDetail tied to the serviceId and succeeds with Response and
 * detail as arguments 0 and 1. Otherwise the Response completes the command without success.
 */
package com.ixvano.android.danimestb.command.request;

import androidx.fragment.app.FragmentActivity;

import app.http.HttpClient.Response;
import app.http.UserStatusSender;
import app.model.TitleDetail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TitleRequest extends JsonRpcRequest {

    private final String videoTitleId;

    public TitleRequest(FragmentActivity activity, int serviceId, String videoTitleId) {
        super(activity, serviceId, false);
        this.videoTitleId = videoTitleId;
    }

    @Override
    protected final void parseResponse2(Response response)
            throws QuitException, RequestException, JSONException {
        // The success check comes before reading the result object, so an unsuccessful reply is
        // never parsed.
        if (response.isSuccess()) {
            JSONObject data = getResultObject(response).getResult();
            TitleDetail result = new TitleDetail(serviceId, data);
            succeed(response, result);
        } else {
            complete(response);
        }
    }

    @Override
    public final void buildRequest() throws JSONException {
        JSONArray requestObjects = new JSONArray();
        JSONObject parames = new JSONObject();
        parames.put("videoTitleId", videoTitleId);
        JSONObject jsonObject = buildRequestBody(parames, "title", videoTitleId);
        requestObjects.put(0, jsonObject);
        UserStatusSender userStatusSender = createHeaders();
        userStatusSender.setTimeout(15000);
        userStatusSender.sendUserStatus(serviceId, 2131362040, requestObjects,
                this);
    }

}
