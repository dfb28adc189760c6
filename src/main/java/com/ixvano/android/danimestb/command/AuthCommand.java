/*
 * Fetches a one-time password from the ID service and reports it as a Command result. On success
 * the session string is argument 0 and the password is argument 1. Every other outcome calls
 * complete with a marker: "IDM_NOT_INSTALLED" when the ID manager is off, "IDM_FAILED_BIND" on a
 * bind failure, or the numeric error code.
 */
package com.ixvano.android.danimestb.command;

import android.content.Context;

import com.ixvano.android.danimestb.MyApplication;

import app.idservice.IdServiceManager;
import app.ui.support.UserAgentProvider;

public final class AuthCommand extends ContextCommand {

    public AuthCommand(Context context, CommandListener listener) {
        super(context, listener);
    }

    @Override
    public final void perform() {
        if (UserAgentProvider.isIdManagerEnabled()) {
            IdServiceManager idm = IdServiceManager.getInstance(getContext());
            idm.getOneTimePassword(this);
        } else {
            complete("IDM_NOT_INSTALLED");
        }
    }

    @Override
    public final void onFailure() {
        MyApplication app = (MyApplication) getContext().getApplicationContext();
        // Logs out before reporting the bind failure.
        app.logout();
        complete("IDM_FAILED_BIND");
    }

    @Override
    public final void onOneTimePassword(final int errorCode,
                                  final String mString, final String oneTimePass) {
        if (errorCode == 0) {
            succeed(mString, oneTimePass);
            return;
        }
        // A non-zero code arrives as an Integer in argument 0; for example, error 5 gives arg(0)
        // equal to 5 and stringArg(0) equal to null.
        complete(errorCode);
    }
}
