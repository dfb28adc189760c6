/*
 * Free-word search input screen whose layout embeds a FreeWordSearchFragment. The fragment is
 * looked up once in onCreate and then handles both keys. The search key starts recognition. Back
 * first tries to stop recognition and only leaves the screen when nothing was stopped.
 */
package com.ixvano.android.danimestb.ui.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.ixvano.android.danimestb.ui.fragments.FreeWordSearchFragment;

import app.base.BaseFragmentActivity;

import app.ui.support.Analytics;

/**
 * フリーワード検索の入力を行う画面。
 */
public class FreeWordSearchActivity extends BaseFragmentActivity {
    /** フラグメント。 */
    private FreeWordSearchFragment searchFragment;

    @Override
    public final void onBackPressed() {
        // A true result from stopRecognizing means the back press was used up by stopping
        // recognition; the field must already be set by onCreate.
        if (!searchFragment.stopRecognizing()) {
            super.onBackPressed();
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558453);
        final FragmentManager fm = getSupportFragmentManager();
        searchFragment = (FreeWordSearchFragment) fm.findFragmentById(2131362171);
        // Records one page view for the search path each time the screen is created.
        Analytics.getInstance().trackPage("/sch", null);
    }

    @Override
    public final boolean onSearchRequested() {
        searchFragment.startRecognition();
        return true;
    }
}
