/*
 * Adds or removes a favorite with a "favChange" call carrying the title id and action. A parsed
 * reply shows a toast chosen by its result and status fields, then succeeds with the Response,
 * result and status as arguments 0 to 2. Outcomes that end through complete get their toast from
 * the onComplete hook instead.
 */
package com.ixvano.android.danimestb.command.request;

import androidx.fragment.app.FragmentActivity;

import com.ixvano.android.danimestb.R;

import app.http.HttpClient.Response;
import app.http.UserStatusSender;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FavoriteRequest extends JsonRpcRequest {

    private final int action;

    private final String videoTitleId;

    public FavoriteRequest(FragmentActivity activity, int serviceId, int action, String videoTitleId) {
        super(activity, serviceId, false);
        this.videoTitleId = videoTitleId;
        this.action = action;
    }

    @Override
    protected final void parseResponse2(Response response)
            throws QuitException, RequestException, JSONException {
        JSONObject data = getResultObject(response).getResult();
        int result = data.getInt("result");
        int status = data.getInt("status");
        // Four pairs are handled: result 0 or 1, each with status 1 or 0; for example, result 1
        // with status 0 shows store_add_fav_not_registered. Any other pair shows no toast but
        // still succeeds.
        if (result == 0) {
            if (status == 1) {
                showToast(R.string.fav_not_registered);
            } else if (status == 0) {
                showToast(R.string.fav_request_completed);
            }
        } else if (result == 1) {
            if (status == 1) {
                showToast(R.string.store_add_fav_registered);
            } else if (status == 0) {
                showToast(R.string.store_add_fav_not_registered);
            }
        }
        succeed(response, result, status);
    }

    /**
     * Overrides Command's hook, not Request's network callback of the same name, so it runs only
     * on complete and abortCurrent. A successful Response shows the completed toast for action 1
     * and the not-registered toast otherwise. An unsuccessful Response shows nothing. No argument
     * 0, as with abortCurrent's empty args, gives the unknown-reason toast.
     */
    @Override
    public final void onComplete(CommandResult result) {
        if (result.arg(0) != null) {
            // Request's own complete calls pass the Response as argument 0.
            Response response = (Response) result.arg(0);
            if (response.isSuccess()) {
                if (action == 1) {
                    showToast(R.string.fav_request_completed);
                } else {
                    showToast(R.string.fav_not_registered);
                }
            }
        } else {
            showToast(R.string.fav_not_registered_unknown_reason);
        }
    }

    @Override
    public final void buildRequest() throws JSONException {
        JSONArray requestObjects = new JSONArray();
        JSONObject parames = new JSONObject();
        parames.put("videoTitleId", videoTitleId);
        parames.put("action", action);
        JSONObject jsonObject = buildRequestBody(parames,
                "favChange", videoTitleId);
        requestObjects.put(0, jsonObject);
        UserStatusSender userStatusSender = createHeaders();
        userStatusSender.setTimeout(15000);
        userStatusSender.sendUserStatus(serviceId, 2131362033,
                requestObjects, this);
    }

}
