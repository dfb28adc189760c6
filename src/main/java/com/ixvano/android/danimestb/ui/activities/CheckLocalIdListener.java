/*
 * Reacts to the outcome of a command run for CheckLocalIdActivity by reading an integer code from
 * the result's first argument. Code 3 with a true boolean argument just closes the activity. Every
 * other path shows an error dialog whose button logs out and exits the app. Code -12 also resets
 * the local id before exiting.
 */
package com.ixvano.android.danimestb.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;

import util.AccountActions;
import app.ui.support.AccountCleaner;
import app.ui.support.ErrorDialogs;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.command.Command;

/** Handles the result of the local id check of CheckLocalIdActivity. */
final class CheckLocalIdListener
		implements Command.CommandListener {
	final CheckLocalIdActivity activity;
	CheckLocalIdListener(CheckLocalIdActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void onResult(Command.CommandResult result) {
		final Object arg = result.arg(0);
		// A missing or non-Integer first argument becomes -1, which falls to the default branch.
		final int code = arg instanceof Integer ? (Integer)arg : -1;
		final Activity refer = activity;
		switch (code) {
			case 3:
				// Code 3 counts as success only when the boolean argument is true; otherwise it
				// gets the same dialog as the default branch.
				if (result.booleanArg()) {
					refer.finish();
					break;
				}
				ErrorDialogs.showDialogForCode(refer, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						((MyApplication)activity.getApplicationContext()).logout();
						AccountCleaner.exitApp(activity);
					}
				}, 2131689660);
				break;
			case -12:
				ErrorDialogs.showDialogForCode(refer,
						(dialog, which) -> {
							((MyApplication)activity.getApplicationContext()).logout();
							// Only this branch resets the local id, placed between logout and
							// exit.
							AccountActions.resetLocalId(activity);
							AccountCleaner.exitApp(activity);
						}, 2131689665);
				break;
			default:
				ErrorDialogs.showDialogForCode(refer, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								((MyApplication)activity.getApplicationContext()).logout();
								AccountCleaner.exitApp(activity);
							}
						}, 2131689660);
		}
	}
}
