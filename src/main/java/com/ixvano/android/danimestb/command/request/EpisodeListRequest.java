/*
 * Fetches the episode list of one title as a single JSON-RPC "episodeList" call. buildRequest
 * sends the title id with sort type 4 and a 15 s timeout. parseResponse2 wraps the result object
 * in TitleEpisodes and succeeds with the Response as argument 0 and the episodes as argument 1.
 */
package com.ixvano.android.danimestb.command.request;

import androidx.fragment.app.FragmentActivity;

import app.http.HttpClient.Response;
import app.http.UserStatusSender;
import app.model.TitleEpisodes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EpisodeListRequest extends JsonRpcRequest {

    private final String videoTitleId;

    public EpisodeListRequest(FragmentActivity activity, int serviceId, String videoTitleId) {
        super(activity, serviceId, false);
        this.videoTitleId = videoTitleId;
    }

    @Override
    protected final void parseResponse2(Response response)
            throws QuitException, RequestException, JSONException {
        JSONObject data = getResultObject(response).getResult();
        TitleEpisodes result = new TitleEpisodes(data);
        succeed(response, result);
    }

    @Override
    public final void buildRequest() throws JSONException {
        JSONArray requestObjects = new JSONArray();
        JSONObject parames = new JSONObject();
        parames.put("videoTitleId", videoTitleId);
        parames.put("sortType", 4);
        JSONObject jsonObject =
                buildRequestBody(parames, "episodeList", videoTitleId);
        // The batch holds just this one call, at index 0.
        requestObjects.put(0, jsonObject);
        // createHeaders adds cache headers only when setCacheInfo has given a request type, which
        // this class does not do.
        UserStatusSender userStatusSender = createHeaders();
        userStatusSender.setTimeout(15000);
        userStatusSender.sendUserStatus(serviceId, 2131362035, requestObjects,
                this);
    }

}
