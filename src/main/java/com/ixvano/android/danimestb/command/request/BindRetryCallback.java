/*
 * Retries binding on its Request when a command result reports failure, except when the failure's
 * first string argument is IDM_FAILED_BIND, which ends the attempt without a retry.
 */
package com.ixvano.android.danimestb.command.request;

import com.ixvano.android.danimestb.command.Command;

final class BindRetryCallback implements Command.CommandListener {
    final Request request;

    BindRetryCallback(Request request) {
        this.request = request;
    }

    @Override
    public final void onResult(Command.CommandResult result) {
        if (!result.booleanArg() && !"IDM_FAILED_BIND".equals(result.stringArg(0))) {
            this.request.retryBind();
        }
    }

}
