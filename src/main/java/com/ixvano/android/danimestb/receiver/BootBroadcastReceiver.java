/*
 * Whenever a broadcast reaches this receiver on API levels below 26, it starts a recommendation
 * refresh on a new job service instance; on 26 and up it does nothing.
 */
package com.ixvano.android.danimestb.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ixvano.android.danimestb.service.UpdateRecommendationsJobService;

public class BootBroadcastReceiver extends BroadcastReceiver {
	@Override
	@SuppressLint("UnsafeProtectedBroadcastReceiver")
	public final void onReceive(Context context, Intent intent) {
		// Below API 26 the refresh runs here directly, because the job service only schedules
		// itself on that path.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
			(new UpdateRecommendationsJobService()).refreshRecommendations(context);
		}
	}
}
