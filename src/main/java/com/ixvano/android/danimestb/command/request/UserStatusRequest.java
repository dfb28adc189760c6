/*
 * Checks the user's status with a parameterless "userStatus" call under fixed service id 2. Only a
 * successful reply whose result field equals 1 succeeds, with just the Response as argument. Any
 * other reply, for example result 0, completes with code -1.
 */
package com.ixvano.android.danimestb.command.request;

import androidx.fragment.app.FragmentActivity;

import app.http.HttpClient.Response;
import app.http.UserStatusSender;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserStatusRequest extends JsonRpcRequest {

    public UserStatusRequest(FragmentActivity activity) {
        super(activity,
                2, false);
    }

    @Override
    protected final void parseResponse2(Response response)
            throws QuitException, RequestException, JSONException {
        JSONObject data = getResultObject(response).getResult();
        // getInt throws JSONException when the result field is missing, and the exception leaves
        // this method.
        if (response.isSuccess() && data.getInt("result") == 1) {
            succeed(response);
        } else {
            complete(response);
        }
    }

    @Override
    public final void buildRequest() throws JSONException {
        JSONArray requestObjects = new JSONArray();
        JSONObject parames = new JSONObject();
        JSONObject jsonObject = buildRequestBody(parames, "userStatus", "");
        requestObjects.put(0, jsonObject);
        UserStatusSender userStatusSender = createHeaders();
        userStatusSender.setTimeout(15000);
        userStatusSender.sendUserStatus(serviceId, 2131362042, requestObjects,
                this);
    }

}
