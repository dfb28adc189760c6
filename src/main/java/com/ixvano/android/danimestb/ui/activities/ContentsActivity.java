/*
 * Hosts a GenreFragment as the contents list, handing the saved state and the "contents" tag to
 * the base class's setupFragment.
 */
package com.ixvano.android.danimestb.ui.activities;

import android.os.Bundle;

import com.ixvano.android.danimestb.ui.fragments.GenreFragment;

import app.base.BaseFragmentActivity;

/**
 * ContentsActivity.
 * コンテンツ一覧を表示するActivity。
 */
public class ContentsActivity extends BaseFragmentActivity {
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupFragment(GenreFragment.class, savedInstanceState, "contents");
    }
}
