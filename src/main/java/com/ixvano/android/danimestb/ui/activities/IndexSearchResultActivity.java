/*
 * Shows the results of an index-category search by hosting a SearchResultFragment, set up through
 * the base class under the "index_search_result" tag with the saved state.
 */
package com.ixvano.android.danimestb.ui.activities;

import android.os.Bundle;

import com.ixvano.android.danimestb.ui.fragments.SearchResultFragment;

import app.base.BaseFragmentActivity;

/**
 * 索引分類からの検索した結果を表示する画面。
 */
public class IndexSearchResultActivity extends BaseFragmentActivity {

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupFragment(SearchResultFragment.class, savedInstanceState, "index_search_result");
    }
}
