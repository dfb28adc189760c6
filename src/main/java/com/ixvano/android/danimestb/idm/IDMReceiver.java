/*
 * Handles account broadcasts. For removal or invalidation, it logs out and cleans the account only
 * when the broadcast's ID matches the signed-in session. Set-default logs out and cleans the
 * account whatever the ID.
 */
package com.ixvano.android.danimestb.idm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;

import com.ixvano.android.danimestb.MyApplication;

import app.http.SessionStore;

import app.ui.support.AccountCleaner;

public class IDMReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.getAction();
        // A broadcast without an action is ignored before the switch, because switching on a null
        // string would throw.
        if (intent.getAction() == null) return;

        switch (intent.getAction()) {
            case "com.ixvano.android.idmanager.action.DOCOMOID_REMOVED":
            case "com.ixvano.android.idmanager.action.DOCOMOID_INVALIDATE": {
                BaseBundle extras = intent.getExtras();
                // A broadcast with no extras, or with no DOCOMO_ID extra, is ignored.
                if (extras == null) {
                    return;
                }

                String docomoId = extras.getString("DOCOMO_ID");
                if (docomoId == null) {
                    return;
                }

                // If this is signed in user
                if (docomoId.equals(SessionStore.getInstance().getString())) {
                    // This assumes the application context is a MyApplication; logout runs before
                    // the stored account data is cleaned.
                    MyApplication app = (MyApplication) context.getApplicationContext();
                    app.logout();
                    AccountCleaner.cleanAccount(context);
                }

                break;
            }

            // No ID is checked here, so any change of the default account signs the user out.
            case "com.ixvano.android.idmanager.action.DOCOMOID_SET_DEFAULT":
                MyApplication app = (MyApplication) context.getApplicationContext();
                app.logout();
                AccountCleaner.cleanAccount(context);

                break;

            // Other actions are ignored.
            default:
        }
    }
}
