/*
 * Asks for the user's resume point with a "resume" call under fixed service id 2. isNextInfo is
 * sent as 1 or 0. A successful reply becomes ContinueData stamped with the service id; any other
 * reply completes with the Response.
 */
package com.ixvano.android.danimestb.command.request;

import android.content.Context;

import app.http.HttpClient.Response;
import app.http.UserStatusSender;
import app.model.ContinueData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ResumeRequest extends JsonRpcRequest {

    private final boolean isNextInfo;

    public ResumeRequest(Context context, boolean isNextInfo) {
        super(context, 2, false);
        this.isNextInfo = isNextInfo;
    }

    @Override
    protected final void parseResponse2(Response response)
            throws QuitException, RequestException, JSONException {
        JSONObject data = getResultObject(response).getResult();
        if (response.isSuccess()) {
            ContinueData continueData = null;
            // A null result object still succeeds, with null as argument 1, so callers must check
            // it.
            if (data != null) {
                continueData = new ContinueData(data);
                // The service id is set after construction, because ContinueData(data) is not
                // given it.
                continueData.serviceId = serviceId;
            }
            succeed(response, continueData);
        } else {
            complete(response);
        }
    }

    @Override
    public final void buildRequest() throws JSONException {
        JSONArray requestObjects = new JSONArray();
        JSONObject parames = new JSONObject();
        parames.put("isNextInfo", isNextInfo ? 1 : 0);
        // Empty id string, since the call is not tied to a title.
        JSONObject jsonObject = buildRequestBody(parames, "resume", "");
        requestObjects.put(0, jsonObject);
        UserStatusSender userStatusSender = createHeaders();
        userStatusSender.setTimeout(15000);
        userStatusSender.sendUserStatus(serviceId, 2131362034, requestObjects,
                this);
    }
}
