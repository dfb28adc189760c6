/*
 * Age-confirmation screen that only shows its layout; pressing back broadcasts the finish-loading
 * action so a listening loading screen closes, aborts the current command, and then lets the
 * default back handling finish the screen.
 */
package com.ixvano.android.danimestb.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvano.android.danimestb.command.Command;

import app.base.BaseFragmentActivity;

/**
 * 年齢確認画面。
 */
public class AgeCheckActivity extends BaseFragmentActivity {
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558428);
    }

    @Override
    public final void onBackPressed() {
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.sendBroadcast(new Intent("com.ixvano.android.danimestb.ACTION_FINISH_LOADING"));
        Command.abortCurrent();
        super.onBackPressed();
    }
}
