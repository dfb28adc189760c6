/*
 * Handles the resume request started by SplashActivity. On success it stores any continue data
 * from the second argument and posts msgCommandComplete. On failure it reads an
 * HttpClient.Response from the first argument. Unless the status is 200 or the error code is 90,
 * it then shows a non-cancelable error dialog whose button exits the app or finishes the splash.
 */
package com.ixvano.android.danimestb.ui.activities;

import android.content.DialogInterface;

import app.http.HttpClient;
import app.model.ContinueData;
import app.ui.support.NonCancelableAlertBuilder;

import com.ixvano.android.danimestb.command.Command;

/** Handles the result of the continue check started by SplashActivity. */
final class SplashCommandListener
		implements Command.CommandListener {
	final SplashActivity splashActivity;
	SplashCommandListener(final SplashActivity splashActivity) {
		this.splashActivity = splashActivity;
	}
	@Override
	public final void onResult(final Command.CommandResult result) {
		final SplashActivity splash = splashActivity;
		if (result.isSuccess()) {
			if (result.arg(1) != null)
				splash.continueData = (ContinueData)result.arg(1);
			splash.messageHandler.sendEmptyMessage(SplashActivity.msgCommandComplete);
		}
		else {
			// With no response, no dialog is shown and msgCommandComplete is never posted, so the
			// splash keeps waiting.
			final HttpClient.Response response = (HttpClient.Response)(result.getArgs().length > 0 ? result.arg(0) : null);
			if (response == null)
				return;
			// A status of zero or below with an error code other than 2 selects exit. For example,
			// status 0 with error 1 exits, while status 500 finishes the splash.
			final DialogInterface.OnClickListener listener = response.getStatusCode() <= 0 && response.getErrorCode() != 2 ?
					splash.retryOnClickListener : splash.finishOnClickListener;
			// These cases end quietly, without a dialog or a completion message.
			if (response.getStatusCode() == 200 ||
					response.getErrorCode() == 90)
				return;
			new NonCancelableAlertBuilder(splash)
					.setTitle(2131689732).setMessage(splash.getString(2131689664, result.describe()))
					.setCancelable(false).setPositiveButton(2131689517, listener).show();
		}
	}
}
