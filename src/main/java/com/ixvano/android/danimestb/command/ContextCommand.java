/*
 * Base for commands that call the ID service. It holds their Context weakly and gives empty
 * defaults for the two result callbacks, so each subclass overrides only the one it waits for.
 */
package com.ixvano.android.danimestb.command;

import android.content.Context;

import app.idservice.IdServiceManager;

import java.lang.ref.WeakReference;

public abstract class ContextCommand extends Command implements IdServiceManager.ResultListener {

    /**
     * Weak, so a pending command does not keep an Activity alive; getContext returns null once the
     * Context is collected.
     */
    private final WeakReference<Context> context;

    public ContextCommand(Context context, CommandListener listener) {
        super(listener);
        this.context = new WeakReference<>(context);
    }

    @Override
    public void onLocalId(int id, boolean isBound) {
    }

    @Override
    public void onOneTimePassword(int errorCode, String mString, String oneTimePass) {
    }

    protected final Context getContext() {
        return context.get();
    }

}
