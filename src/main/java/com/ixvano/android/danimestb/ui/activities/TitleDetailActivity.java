/*
 * Hosts TitleDetailFragment under the tag titleDetail, then clears the background of the view with
 * id 2131362104.
 */
package com.ixvano.android.danimestb.ui.activities;

import android.os.Bundle;

import app.base.BaseFragmentActivity;

import com.ixvano.android.danimestb.ui.fragments.TitleDetailFragment;

/** Title detail screen. */
public class TitleDetailActivity extends BaseFragmentActivity {
	@Override public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupFragment(TitleDetailFragment.class, savedInstanceState, "titleDetail");
		findViewById(2131362104).setBackground(null);
	}
}
