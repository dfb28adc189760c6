/*
 * Hosts a ContinueFragment for continued viewing and finishes itself whenever it is paused, so it
 * never waits in the back stack behind another screen.
 */
package com.ixvano.android.danimestb.ui.activities;

import android.os.Bundle;

import com.ixvano.android.danimestb.ui.fragments.ContinueFragment;

import app.base.BaseFragmentActivity;

/**
 * コンテンツ継続視聴Activity
 */
public class ContinueActivity extends BaseFragmentActivity {
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupFragment(ContinueFragment.class, savedInstanceState, "continue");
    }

    @Override
    protected final void onPause() {
        super.onPause();
        // The isFinishing check avoids calling finish a second time when the pause is already part
        // of finishing.
        if(!isFinishing()) {
            finish();
        }
    }
}
