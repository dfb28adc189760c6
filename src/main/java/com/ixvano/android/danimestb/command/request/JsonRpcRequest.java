/*
 * Base for requests that speak JSON-RPC 2.0 over the app's HTTP layer. Subclasses build calls with
 * buildRequestBody and turn results into data in parseResponse2. parseResponse routes each HTTP
 * response either to complete or to parseResponse2, based on success, an empty body and whether
 * the body is an array or a single object. parseResponseObject turns one response object into an
 * ApiResponse and reacts to error data by opening login, age check, a dialog or a URL. The
 * fallbackOnParseError flag decides whether errors reach the user and whether parse failures
 * propagate.
 */
package com.ixvano.android.danimestb.command.request;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import app.http.HttpClient;
import app.config.StringResources;
import app.ui.support.ErrorDialogs;
import app.ui.support.JsonArrayResult;
import util.AccountActions;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.command.Command;
import com.ixvano.android.danimestb.ui.activities.AgeCheckActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class JsonRpcRequest extends Request {

    /**
     * When true, errors that ask for neither login nor age check come back silently, and a
     * JSONException from parseResponse2 on an object body completes the request instead of
     * propagating.
     */
    private final boolean fallbackOnParseError;

    public JsonRpcRequest(Context context, int serviceId, boolean fallbackOnParseError) {
        super(context, serviceId);
        this.fallbackOnParseError = fallbackOnParseError;
    }

    /**
     * For example, params {"genreId":"g1"} with method titleList and id g1 gives
     * {"jsonrpc":"2.0","id":"g1","method":"titleList","params":{"genreId":"g1"}}.
     */
    protected static JSONObject buildRequestBody(JSONObject params,
            String jsonMethod,
            String id) throws JSONException {
        JSONObject requestBody = new JSONObject();
        requestBody.put("jsonrpc", "2.0");
        requestBody.put("id", id);
        requestBody.put("method", jsonMethod);
        requestBody.put("params", params);
        return requestBody;
    }

    protected abstract void parseResponse2(HttpClient.Response response)
            throws Command.QuitException, RequestException, JSONException;

    /**
     * For single-call requests, the body must be an array of exactly one element, or
     * RequestException is thrown. An error entry raises RequestException(0), which parseResponse
     * catches and passes to complete with its rpcError.
     */
    protected final ApiResponse getResultObject(HttpClient.Response response)
            throws Command.QuitException, RequestException, JSONException {
        final JsonArrayResult array = response.getJsonArray();
        if (array.length() != 1) {
            throw new RequestException();
        }
        ApiResponse apiResponse = parseResponseObject(array.getJSONObject(0));
        if (apiResponse.isError()) {
            throw new RequestException(0);
        }
        return apiResponse;
    }

    protected final ApiResponse parseResponseObject(JSONObject object) throws Command.QuitException {
        ApiResponse apiResponse = new ApiResponse();
        JSONObject errorObject = object.optJSONObject("error");
        if (errorObject != null) {
            apiResponse.hasError = true;
            errorObject.optString("message");
            JSONObject dataObj = errorObject.optJSONObject("data");
            boolean shouldLogin = false;
            boolean shouldAgeCheck = false;
            if (dataObj != null) {
                JSONObject dialogObject = dataObj.optJSONObject("dialog");
                apiResponse.url = dataObj.optString("url");
                // When a dialog object is present, the login and age-check flags are ignored and
                // its title, message and displayType are recorded instead. url is read in both
                // cases.
                if (dialogObject == null) {
                    shouldLogin = dataObj.optInt("requestLogin") == 1;
                    shouldAgeCheck = dataObj.optInt("requestAgeAuth") == 1;
                } else {
                    apiResponse.title = dialogObject.optString("title");
                    apiResponse.message = dialogObject.optString("message");
                    apiResponse.displayType = dialogObject.optInt("displayType");
                }
            }
            if (shouldLogin) {
                MyApplication.getInstance().getApplicationContext();
                String message = StringResources.getString(2131362270);
                // Registers this request as Command's current one before QuitException ends
                // processing and login opens.
                Command.setCurrent(this);
                AccountActions.open(getContext(), message);
                throw new Command.QuitException();
            } else if (shouldAgeCheck && getContext() != null) {
                Command.setCurrent(this);
                Context context = getContext();
                Intent activity = new Intent(context, AgeCheckActivity.class);
                if (context instanceof FragmentActivity) {
                    activity.putExtra("override_activity_transition_open",
                            new int[]{2130772002, 2130771993});
                }
                // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity. The
                // transition extra is added only for FragmentActivity contexts.
                if (!(context instanceof Activity)) {
                    activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(activity);
                throw new Command.QuitException();
            } else if (!this.fallbackOnParseError) {
                // A non-zero displayType with a context shows a dialog. Otherwise a non-empty url
                // is opened. Display type 11 also quits the command.
                if (!apiResponse.hasDisplayType() || getContext() == null) {
                    if (apiResponse.hasUrl() && getContext() != null) {
                        ApiResponse.openUrl(apiResponse, getContext());
                    }
                } else {
                    apiResponse.showDialog(getContext());
                    if (apiResponse.displayType == 11) {
                        Command.setCurrent(this);
                        throw new Command.QuitException();
                    }
                }
            }
            return apiResponse;
        }
        // result is null when the object has no result object. Callers check isError before
        // reading it.
        apiResponse.result = object.optJSONObject("result");
        return apiResponse;
    }

    @Override
    public final void parseResponse(HttpClient.Response response)
            throws Command.QuitException, JSONException {
        String body;
        try {
            // Failed responses and empty bodies complete without parsing.
            if (!response.isSuccess()) {
                complete(response);
            } else {
                body = response.getBodyText();
                if (TextUtils.isEmpty(body)) {
                    complete(response);
                } else {
                    // nextValue peeks at the first JSON value to tell a batch array from a single
                    // object. A body that isn't JSON throws JSONException, which propagates.
                    Object nextValue = new JSONTokener(body).nextValue();
                    // Array bodies go straight to parseResponse2, and their JSONException
                    // propagates whatever fallbackOnParseError says.
                    if (nextValue instanceof JSONArray) {
                        parseResponse2(response);
                    } else if (parseResponseObject(response.getJsonObject()).isError()) {
                        complete(response, true);
                    } else {
                        try {
                            parseResponse2(response);
                        } catch (JSONException e) {
                            if (!this.fallbackOnParseError) {
                                throw e;
                            }
                            complete(response);
                        }
                    }
                }
            }
        } catch (RequestException e) {
            String message = e.getMessage();
            body = response.getBodyText();
            complete(response, e.rpcError);
        }
    }

    @Override
    public void onFailed() {
    }

    /**
     * ApiResponse.showDialog passes this listener to ErrorDialogs.showConfirmDialog, so it must be
     * set before the response arrives to apply.
     */
    public final void setDialogListener(DialogInterface.OnClickListener listener) {
        this.negativeListener = listener;
    }

    /**
     * ApiResponse is an inner class, so showDialog can reach the enclosing request's
     * negativeListener.
     */
    protected final class ApiResponse {
        private int displayType;
        private boolean hasError;
        private String message;
        private JSONObject result;
        private String title;
        private String url;

        static void openUrl (ApiResponse resp, Context context) {
            AccountActions.open(context, resp.url);
        }

        protected final JSONObject getResult() {
            return this.result;
        }

        protected final boolean isError() {
            return this.hasError;
        }

        final boolean hasUrl() {
            return !TextUtils.isEmpty(this.url);
        }

        final boolean hasDisplayType() {
            // optInt returns 0 for a missing displayType, so 0 means no dialog was given.
            return this.displayType != 0;
        }

        final void showDialog(Context context) {
            ErrorDialogs.showConfirmDialog(context, this.title, this.message, this.displayType, JsonRpcRequest.this.negativeListener);
        }
    }
}
