/*
 * Index-category search screen that hosts an IndexSearchFragment under the "index_search" tag and
 * always uses the same fixed pair of transition animations.
 */
package com.ixvano.android.danimestb.ui.activities;

import android.os.Bundle;

import com.ixvano.android.danimestb.ui.fragments.IndexSearchFragment;

import app.base.BaseFragmentActivity;

/**
 * 索引分類から検索を行う画面。
 */
public class IndexSearchActivity extends BaseFragmentActivity {

    @Override
    protected final int[] getTransitionAnimations() {
        return new int[]{2130772000, 2130771995};
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupFragment(IndexSearchFragment.class, savedInstanceState, "index_search");
    }
}
