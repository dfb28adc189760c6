/*
 * Hosts TitleGridFragment and, while IdServiceManager is ready, covers it with an inflated overlay
 * on pause. On resume, checkPending alternates. A ready resume with the flag clear removes the
 * overlay and sets the flag. The next ready resume clears the flag and starts CheckLocalIdActivity
 * while leaving the overlay in place.
 */
package com.ixvano.android.danimestb.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import app.base.BaseFragmentActivity;
import app.idservice.IdServiceManager;

import com.ixvano.android.danimestb.ui.fragments.TitleGridFragment;

/**
 List screen for series list and EP list. */
public class TitleListActivity extends BaseFragmentActivity {
	private FrameLayout container;
	private View overlay;
	private boolean checkPending;
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupFragment(TitleGridFragment.class, savedInstanceState, "title_list");
	}
	@Override
	protected final void onPause() {
		super.onPause();
		//Cover the content with an overlay while paused
		if (IdServiceManager.isReady() && container == null && overlay == null) {
			container = findViewById(2131362104);
			overlay = getLayoutInflater().inflate(2131558541, container, false);
			overlay.setVisibility(View.VISIBLE);
			//Put the overlay in front
			final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			container.addView(overlay, params);
		}
	}
	@Override
	protected final void onResume() {
		super.onResume();
		if (IdServiceManager.isReady()) {
			if (checkPending) {
				checkPending = false;
				startActivity(new Intent(this, CheckLocalIdActivity.class));
			}
			else {
				checkPending = true;
				// Clearing both references lets the next pause attach a fresh overlay.
				if (container != null && overlay != null) {
					container.removeView(overlay);
					container = null;
					overlay = null;
				}
			}
		}
	}
}
