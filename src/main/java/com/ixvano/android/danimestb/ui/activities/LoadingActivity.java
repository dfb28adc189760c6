/*
 * Loading screen that holds playback until the terms agreement is stored. On creation it tells any
 * player to close, quits with a toast when in picture-in-picture, then listens for the
 * finish-loading broadcast and reads optional episode and title ids. Without the agreement
 * preference it launches AgreementActivity. On RESULT_OK it stores the preference and starts
 * playback; any other result sets resumePending, so the next onResume clears the account. A new
 * intent replaces the ids and repeats the same check.
 */
package com.ixvano.android.danimestb.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.command.Command;

import app.base.BaseFragmentActivity;

import app.ui.support.AccountCleaner;
import app.ui.support.ContinueWatchManager;
import app.ui.support.PreferenceReader;

/**
 * LoadingActivity.
 * ローディング画面を表示し、利用規約の同意確認後に対象の画面へ遷移する。
 */
public class LoadingActivity extends BaseFragmentActivity {
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity reaches STARTED; the callback passes this instance to the static handler.
     */
    final ActivityResultLauncher<Intent> agreementLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onAgreementResult(LoadingActivity.this, result)
    );
    /** エピソードID */
    private String episodeId;
    /** タイトルID */
    private String titleId;
    /**
     * Lets other screens close this one: MainActivity, AgeCheckActivity,
     * ApplicationPrivacyPolicyActivity and PlaybackOverlayActivity send this action when they open
     * or go back. A null action is ignored.
     */
    private final BroadcastReceiver finishReceiver2 = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction() == null) {
                return;
            }
            if (intent.getAction().equals("com.ixvano.android.danimestb.ACTION_FINISH_LOADING")) {
                finish();
            }
        }
    };
    /**
     * Set when the agreement screen returns anything but RESULT_OK; onResume then clears the
     * account, and onNewIntent resets it to false.
     */
    private boolean resumePending;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558440);
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // PlaybackOverlayActivity finishes on this action, so any running player closes before the
        // new request is checked.
        manager.sendBroadcast(new Intent("com.ixvano.android.danimestb.ACTION_FINISH_PLAYER"));
        // In picture-in-picture mode the flow is abandoned right after the toast, before the
        // receiver is registered and before any agreement check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode()) {
            Toast.makeText(this, 2131689666, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        manager.registerReceiver(finishReceiver2, new IntentFilter("com.ixvano.android.danimestb.ACTION_FINISH_LOADING"));
        episodeId = getIntent().getStringExtra("EPISODE_ID");
        titleId = getIntent().getStringExtra("TITLE_ID");
        checkAgreement();
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(finishReceiver2);
    }

    public static void onAgreementResult(LoadingActivity activity, ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            // commit writes the flag synchronously, so it is stored before playback starts and
            // later checks read true.
            sharedPreferences.edit().putBoolean("agreement5", true).commit();
            activity.reregisterFinishReceiver();
            activity.navigateToTarget();
        } else {
            // Covers the cancel button and a back press on the agreement screen alike; the account
            // is cleared when this screen resumes rather than here.
            activity.resumePending = true;
        }
    }

    private void checkAgreement() {
        // The same "agreement5" key is written in onAgreementResult and read by
        // MainActivity.onNewIntent.
        final boolean isAgree = PreferenceReader.getBoolean(MyApplication.getInstance().getApplicationContext(), "agreement5", false);
        if (!isAgree) {
            final Intent intent = new Intent(this, AgreementActivity.class);
            agreementLauncher.launch(intent);
        } else {
            navigateToTarget();
        }
    }
    private void navigateToTarget() {
        final ContinueWatchManager watchManager = new ContinueWatchManager(this);
        // When both ids are null, this is a plain launch that resumes the last watched item; if
        // either id is set, both are passed on, so one of them may still be null.
        if (titleId == null && episodeId == null) {
            watchManager.playLastWatched(System.currentTimeMillis());
        } else {
            watchManager.startPlayback(2, titleId, episodeId, true, System.currentTimeMillis());
        }
    }

    @Override
    public final boolean onSearchRequested() {
        return true;
    }

    /**
     * Every long key press is left unhandled on this screen.
     */
    @Override
    public final boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
        return false;
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // Checked on every resume, not only the first, as long as the flag stays set.
        if (resumePending) {
            AccountCleaner.clearAccount(this);
        }
    }

    @Override
    protected final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stops the command started for the previous request before the new ids overwrite the old
        // ones.
        Command.abortCurrent();
        episodeId = intent.getStringExtra("EPISODE_ID");
        titleId = intent.getStringExtra("TITLE_ID");
        // onNewIntent runs before onResume, so resetting here keeps an earlier refusal from
        // clearing the account for the new request.
        resumePending = false;
        checkAgreement();
    }
}
