/*
 * Binds to the ID service with the stored session string and reports the local id. On success the
 * id is argument 0 and the bound flag is argument 1, which booleanArg reads. An unready service or
 * a bind failure completes with a marker string instead.
 */
package com.ixvano.android.danimestb.command;

import android.content.Context;

import app.http.SessionStore;
import app.idservice.IdServiceManager;


public final class ServiceBindCommand extends ContextCommand {

    public ServiceBindCommand(Context context, CommandListener listener) {
        super(context, listener);
    }

    @Override
    public final void perform() {
        if (IdServiceManager.isReady()) {
            String mString = SessionStore.getInstance().getString();
            // With no session string no call is made, and nothing is reported.
            if (mString != null) {
                IdServiceManager.getInstance(getContext()).getLocalId(mString, this);
            }
        } else {
            complete("IDM_NOT_INSTALLED");
        }
    }

    @Override
    public final void onFailure() {
        complete("IDM_FAILED_BIND");
    }

    @Override
    public final void onLocalId(int id, boolean isBound) {
        succeed(id, isBound);
    }
}
