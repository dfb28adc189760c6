/*
 * Hosts a WebFragment loaded with the registration URL and lets the back key walk the page history
 * before leaving. onCreate broadcasts the finish-loading action, then places the fragment into a
 * layout container. onBackPressed uses the same container id to find the fragment again, so the
 * two ids must stay equal.
 */
package com.ixvano.android.danimestb.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.base.BaseFragmentActivity;
import app.config.StringResources;
import app.text.Labeled;
import app.tracking.ScreenTracker;

import com.ixvano.android.danimestb.command.Command;
import com.ixvano.android.danimestb.ui.fragments.WebFragment;

/**
 Registration screen showing a web page. */
public class RegisterActivity extends BaseFragmentActivity
		implements Labeled {
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2131558444);
		// Tells local receivers that loading has finished; WebActivity sends the same action on
		// back.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.ixvano.android.danimestb.ACTION_FINISH_LOADING"));
		FragmentTransaction trns = getSupportFragmentManager().beginTransaction();
		WebFragment fragment = new WebFragment();
		Bundle args = new Bundle();
		args.putString("url", StringResources.getUrl(2131362272));
		fragment.setArguments(args);
		// replace removes any fragment restored into the container, so only one WebFragment is
		// shown after recreation.
		trns.replace(2131361929, fragment);
		trns.commit();
	}
	@Override
	public final void onBackPressed() {
		WebFragment f = (WebFragment)getSupportFragmentManager().findFragmentById(2131361929);
		if (f != null && f.goBackIfPossible()) {
			/* handled, do nothing */
			return;
		}
		// Only when the page has no history left is the running command aborted and the activity
		// closed.
		Command.abortCurrent();
		super.onBackPressed();
	}
	@Override
	public final String getLabel() { return "SubLogin_Regist"; }
	@Override
	protected final int[] getTransitionAnimations() { return new int[] {2130772000, 2130771995}; }
	@Override
	protected final void onResume() {
		super.onResume();
		ScreenTracker.track(this);
	}
}
