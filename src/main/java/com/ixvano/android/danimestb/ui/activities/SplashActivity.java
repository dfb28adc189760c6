/*
 * Splash screen that decides where the app goes after launch. If the agreement has not been
 * accepted, onResume schedules the agreement screen. Otherwise it starts a resume request and a
 * two-second timer, and SplashHandler records when each completes. Once both are done,
 * proceedIfReady opens title detail for deep-link intents, or ContinueActivity when continue data
 * arrived, then stops the startup tasks and finishes. onPause clears the flags and queued
 * messages, so each resume starts the wait anew.
 */
package com.ixvano.android.danimestb.ui.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import app.base.BaseFragmentActivity;
import app.model.ContentItem2;
import app.model.ContinueData;
import app.screen.ScreenStateScheduler;
import startup.StartupTasks;
import app.ui.support.AccountCleaner;
import app.ui.support.PreferenceReader;
import app.text.Labeled;
import app.tracking.ScreenTracker;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.command.request.ResumeRequest;
import com.ixvano.android.danimestb.service.UpdateRecommendationsJobService;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 Activity that is displayed before the main menu. */
@SuppressLint("CustomSplashScreen")
public class SplashActivity extends BaseFragmentActivity
		implements Labeled {
	/** Message handler subclass. */
	static final class SplashHandler extends Handler {
		/**
		 * A weak reference lets the activity be collected while delayed messages are still queued;
		 * messages that arrive after that are dropped.
		 */
		private final WeakReference<SplashActivity> activityRef;
		private final ActivityResultLauncher<Intent> agreementLauncher;
		SplashHandler(final SplashActivity activity, final ActivityResultLauncher<Intent> launcher) {
			super(Looper.getMainLooper());
			activityRef = new WeakReference<>(activity);
			agreementLauncher = launcher;
		}
		@Override
		public final void handleMessage(final @NonNull Message msg) {
			final SplashActivity act = activityRef.get();
			if (act != null)
				switch (msg.what) {
					case msgAgreement:
						// Startup tasks are stopped while the agreement screen is shown and
						// started again only when it returns OK.
						new StartupTasks().stop();
						final Intent agreementIntent = new Intent(act, AgreementActivity.class);
						agreementLauncher.launch(agreementIntent);
						break;
					case msgCommandComplete:
						act.commandDone = true;
						proceedIfReady(act);
						break;
					case msgTimerComplete:
						act.timerDone = true;
						proceedIfReady(act);
						break;
				}
		}
	}
	static final int msgAgreement = 1;
	static final int msgCommandComplete = 2;
	static final int msgTimerComplete = 3;
	/**
	 * The launcher is created in a field initializer, before the activity starts. On OK, commit
	 * writes the agreement flag at once, so the next onResume reads it as accepted. On refusal,
	 * title-detail launches just close this activity; any other launch exits the app.
	 */
	final SplashHandler messageHandler = new SplashHandler(this,
			registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
					result -> { if (result.getResultCode() == RESULT_OK) {
						PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("agreement5", true).commit();
						new StartupTasks().start();
					}
					else if (isTitleDetailIntent()) finish();
					else AccountCleaner.exitApp(this); }));
	private boolean skipContinueCheck;  //Set from the no_continue_check extra
	private boolean commandDone, timerDone;  //Both must be set before moving on
	ContinueData continueData;  //Passed on to ContinueActivity
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2131558445);
		skipContinueCheck = getIntent().getBooleanExtra("no_continue_check", false);
		getIntent().removeExtra("no_continue_check");
		new StartupTasks().start();
	}
	final DialogInterface.OnClickListener finishOnClickListener =
			(dialog, which) -> finish();
	final DialogInterface.OnClickListener retryOnClickListener =
			(dialog, which) -> AccountCleaner.exitApp(this);
	@Override
	protected final void onResume() {
		final boolean agreed = PreferenceReader.getBoolean(MyApplication.getInstance().getApplicationContext(), "agreement5", false);
		// Without agreement, only the agreement message is scheduled, one second later. Neither
		// completion flag is set, so the splash waits for the agreement result and the resume that
		// follows it.
		if (! agreed)
			messageHandler.sendEmptyMessageDelayed(msgAgreement, 1000L);
		else {
			ScreenStateScheduler.startPolling();
			new UpdateRecommendationsJobService().refreshRecommendations(this);
			// With the skip flag, the command counts as done at once and only the timer is
			// awaited. The flag is cleared, so later resumes do run the resume request.
			if (skipContinueCheck) {
				skipContinueCheck = false;
				messageHandler.sendEmptyMessageDelayed(msgTimerComplete, 2000L);
				messageHandler.sendEmptyMessage(msgCommandComplete);
			}
			else {
				final ResumeRequest request = new ResumeRequest(this, false);
				request.setDialogListener(finishOnClickListener);
				// On success, SplashCommandListener stores any continue data and posts
				// msgCommandComplete.
				request.start(new SplashCommandListener(this));
				messageHandler.sendEmptyMessageDelayed(msgTimerComplete, 2000L);
			}
		}
		super.onResume();
		ScreenTracker.track(this);
	}
	@Override
	protected final void onPause() {
		// Flags and queued messages from the current wait are discarded, so every resume starts
		// with both flags false.
		commandDone = timerDone = false;
		continueData = null;
		messageHandler.removeMessages(msgAgreement);
		messageHandler.removeMessages(msgCommandComplete);
		messageHandler.removeMessages(msgTimerComplete);
		super.onPause();
	}
	private static void proceedIfReady(final SplashActivity activity) {
		// Called after each completion message, so whichever of command and timer finishes second
		// moves on. For example, a command done at 0.5 s and the timer at 2 s proceed at 2 s.
		if (activity.timerDone && activity.commandDone) {
			if (activity.isTitleDetailIntent()) {
				final Uri data = activity.getIntent().getData();
				// An explicit TITLE_DETAIL action takes precedence, and the title id comes from
				// the TITLE_ID extra.
				if ("com.ixvano.android.danimestb.TITLE_DETAIL".equals(activity.getIntent().getAction())) {
					final ContentItem2 item = new ContentItem2();
					item.serviceId = 2;
					item.titleId = activity.getIntent().getStringExtra("TITLE_ID");
					final Intent intent = new Intent(activity, TitleDetailActivity.class);
					intent.putExtra("title", item);
					activity.startActivity(intent);
				}
				else if (data != null && "titledetail".equals(data.getHost())) {
					final ContentItem2 item = new ContentItem2();
					item.serviceId = 2;
					final List<String> paths = data.getPathSegments();
					int size = paths.size();
					// Picks the first path segment when one exists: for a path of /123 the id is
					// "123", and with no segments it is null.
					if (size != 0 && size >= 0) size = 0; else size = -1;
					item.titleId = size != -1 ? paths.get(size) : null;
					final Intent intent = new Intent(activity, TitleDetailActivity.class);
					intent.putExtra("title", item);
					activity.startActivity(intent);
				}
			}
			else {
				// With no continue data, only the splash finishes, and its caller receives
				// RESULT_OK.
				if (activity.continueData != null) {
					final Intent continueActivity = new Intent(activity, ContinueActivity.class);
					continueActivity.putExtra("continue", activity.continueData);
					activity.startActivity(continueActivity);
				}
			}
			final StartupTasks tasks = new StartupTasks();
			tasks.stop();
			activity.setResult(RESULT_OK);
			activity.finish();
		}
	}
	private boolean isTitleDetailIntent() {
		// True for the TITLE_DETAIL action or a data URI with host titledetail. The same test
		// chooses the branch in proceedIfReady and the behaviour on back and on agreement refusal.
		final Uri data = getIntent().getData();
		return "com.ixvano.android.danimestb.TITLE_DETAIL".equals(getIntent().getAction()) ||
				data != null && "titledetail".equals(data.getHost());
	}
	@Override
	public final boolean onSearchRequested() { return true; }
	@Override
	public final void onBackPressed() {
		// Back returns normally for title-detail launches and exits the whole app otherwise.
		if (isTitleDetailIntent())
			super.onBackPressed();
		else AccountCleaner.exitApp(this);
	}
	@Override
	public final boolean onKeyLongPress(int keyCode, KeyEvent event) { return false; }
	@Override
	public final String getLabel() { return "Splash"; }
}
