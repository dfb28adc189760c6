/*
 * Hosts a WebFragment and treats back as page navigation first. The cancelable extra, read once in
 * onCreate, decides whether back can close the activity once the page has no history. The login
 * settings screen launches it as cancelable.
 */
package com.ixvano.android.danimestb.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.base.BaseFragmentActivity;
import app.text.Labeled;
import app.tracking.ScreenTracker;

import com.ixvano.android.danimestb.command.Command;
import com.ixvano.android.danimestb.ui.fragments.WebFragment;

/**
 Generic WebView container activity. */
public class WebActivity extends BaseFragmentActivity
		implements Labeled {
	private boolean cancelable;
	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cancelable = getIntent().getBooleanExtra("cancelable", false);
		setupFragment(WebFragment.class, savedInstanceState, "web");
	}
	@Override
	public final void onBackPressed() {
		//Notify that loading has finished
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.ixvano.android.danimestb.ACTION_FINISH_LOADING"));
		// The broadcast above goes out on every back press, whether or not back is then handled.
		final WebFragment webFragment = (WebFragment)getSupportFragmentManager().findFragmentById(2131362104);
		final boolean handled = webFragment != null && webFragment.goBackIfPossible();
		// A non-cancelable instance ignores back once the page history is used up; only a
		// cancelable one aborts the current command and closes.
		if (!handled && cancelable) {
			Command.abortCurrent();
			super.onBackPressed();
		}
	}
	@Override
	protected final int[] getTransitionAnimations() { return new int[] {2130772000, 2130771995}; }
	@Override
	protected final void onResume() {
		super.onResume();
		ScreenTracker.track(this);
	}
	@Override
	public final String getLabel() { return "WebView"; }
}
