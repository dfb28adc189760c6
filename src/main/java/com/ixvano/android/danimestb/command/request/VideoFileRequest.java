/*
 * Requests playback information for one episode. buildRequest sends a single videoFileList
 * JSON-RPC call carrying the episode id, a fixed requestLocation and the chosen quality setting.
 * parseResponse2 wraps the lone result in a PlaybackInfo passed to succeed. Safe mode decides
 * which of two resource ids the call is sent with.
 */
package com.ixvano.android.danimestb.command.request;

import androidx.fragment.app.FragmentActivity;

import app.http.HttpClient;
import app.http.UserStatusSender;
import app.model.PlaybackInfo;

import com.ixvano.android.danimestb.command.Command;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import safemode.SafeModeManager;

public final class VideoFileRequest extends JsonRpcRequest {
    private final String episodeId;
    private final int requestLocation;
    private final int qualitySetting;

    public VideoFileRequest(FragmentActivity activity, String episodeId, int serviceId, int qualitySetting) {
        // fallbackOnParseError is false, so server errors show their dialog or URL and parse
        // failures propagate.
        super(activity, serviceId, false);
        this.episodeId = episodeId;
        // requestLocation is set here to 2 for every instance and sent with each call.
        this.requestLocation = 2;
        this.qualitySetting = qualitySetting;
    }

    @Override
    protected final void parseResponse2(HttpClient.Response response)
            throws Command.QuitException, Request.RequestException, JSONException {
        // getResultObject requires a one-element array and throws RequestException for an error
        // entry, so obj comes from a successful call.
        final ApiResponse apiResponse = getResultObject(response);
        JSONObject obj = apiResponse.getResult();
        PlaybackInfo info = new PlaybackInfo(serviceId, obj);
        succeed(response, info);
    }

    @Override
    public final void buildRequest() throws JSONException {
        JSONArray requests = new JSONArray();
        JSONObject params = new JSONObject();

        params.put("videoEpisodeId", episodeId);
        params.put("requestLocation", requestLocation);
        params.put("qualitySetting", qualitySetting);

        JSONObject requestObject = buildRequestBody(params, "videoFileList", episodeId);
        requests.put(0, requestObject);

        UserStatusSender sender = createHeaders();
        sender.setTimeout(15000);

        SafeModeManager.INSTANCE.getCurrentMode();
        // Safe mode selects the first resource id and otherwise the second. The request payload is
        // the same in both cases.
        if (SafeModeManager.SafeModeState.INSTANCE.isSafeMode()) {
            sender.sendUserStatus(serviceId, 2131362043, requests, this);
        } else {
            sender.sendUserStatus(serviceId, 2131362044, requests, this);
        }
    }
}
