/*
 * Screen that starts a ServiceBindCommand as soon as it is created, with a CheckLocalIdListener
 * reacting to the bind. The search key is disabled and all long key presses are left unhandled.
 * Back clears the account through AccountCleaner and does not call the default back handling.
 */
package com.ixvano.android.danimestb.ui.activities;

import android.os.Bundle;
import android.view.KeyEvent;

import com.ixvano.android.danimestb.command.ServiceBindCommand;

import app.base.BaseFragmentActivity;
import app.ui.support.AccountCleaner;

/**
 * CheckLocalIdActivity.
 * ローカルIDの確認を行う画面。
 */
public class CheckLocalIdActivity extends BaseFragmentActivity {
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558437);

        final ServiceBindCommand command = new ServiceBindCommand(this, new CheckLocalIdListener(this));
        command.execute();
    }

    @Override
    public final boolean onSearchRequested() {
        return true;
    }

    @Override
    public final boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
        return false;
    }

    @Override
    public final void onBackPressed() {
        AccountCleaner.clearAccount(this);
    }
}
