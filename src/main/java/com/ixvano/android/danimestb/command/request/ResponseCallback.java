/*
 * Handles the result of a command that supplies credentials for a pending HTTP request. On success
 * it stores the first string argument in SessionStore, adds the second as a request header and
 * fetches the request again against the authority of the original URL. Error code -12 logs out
 * and, with an Activity context, shows a dialog whose button runs the logout handling and finishes
 * the activity. Any other failure except IDM_NOT_INSTALLED shows a different dialog that only
 * finishes the activity, then logs out. Both of these failure paths abort the request with the
 * command's first argument.
 */
package com.ixvano.android.danimestb.command.request;

import android.app.Activity;
import android.content.DialogInterface;

import app.http.HttpClient;
import app.http.SessionStore;
import app.ui.support.ErrorDialogs;
import util.AccountActions;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.command.Command;

import java.net.URI;
import java.net.URISyntaxException;

final class ResponseCallback implements Command.CommandListener {

    final Request request;
    final HttpClient client;
    final HttpClient.Response response;

    ResponseCallback(Request myRequest, HttpClient myClient, HttpClient.Response myResponse) {
        this.request = myRequest;
        this.client = myClient;
        this.response = myResponse;
    }
    @Override
    public final void onResult(Command.CommandResult result) {
        HttpClient client = this.client;
        result.toString();
        boolean success = result.isSuccess();
        HttpClient.Response response = this.response;
        Request request = this.request;
        if (success) {
            HttpClient httpClient = client;

            // Arguments are read by position: argument 0 goes to SessionStore and argument 1
            // becomes the header value.
            SessionStore.getInstance().setString(result.stringArg(0));
            URI uri = null;
            try {
                httpClient.addHeader("X-Docomo-OTT", result.stringArg(1));
                // Only the authority of the original URL is reused. For host h on port 8443 it is
                // h:8443.
                uri = new URI(response.getRequestUrl());
                httpClient.fetch(uri.getAuthority(), request);
            } catch (URISyntaxException exception) {
                exception.toString();
                // A malformed request URL fails the request with the parse exception instead of
                // fetching again.
                request.fail(exception, response);
            }
        } else {
            Object errorCode = result.arg(0);
            // A non-Integer first argument counts as -1, so only an Integer -12 takes this branch.
            if (((!(errorCode instanceof Integer)) ? -1 :
                 ((Integer)errorCode).intValue()) == -12) {
                // Logout happens at once. Clicking the dialog button later adds handleLogout and
                // finishes the activity.
                MyApplication.getInstance().logout();
                // Without an Activity context no dialog is shown, but logout and abort still
                // happen.
                if (request.getContext() instanceof Activity) {
                    ErrorDialogs.showDialogForCode(request.getContext(),
                                                   new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public final void onClick(DialogInterface dialog, int which) {
                                                           AccountActions.handleLogout(request.getContext());
                                                           if (request.getContext() instanceof Activity) {
                                                               ((Activity)request.getContext()).finish();
                                                           }
                                                       }
                                                   },
                                                   2131689665);
                }
                request.abort(response, result.arg(0));
            } else if (!"IDM_NOT_INSTALLED".equals(result.stringArg(0))) {
                if (request.getContext() instanceof Activity) {
                    ErrorDialogs.showDialogForCode(request.getContext(),
                                                   new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public final void onClick(DialogInterface dialog, int which) {
                                                           if (request.getContext() instanceof Activity) {
                                                               ((Activity)request.getContext()).finish();
                                                           }
                                                       }
                                                   },
                                                   2131689660);
                }
                MyApplication.getInstance().logout();
                request.abort(response, result.arg(0));
            }
        }
    }

}
