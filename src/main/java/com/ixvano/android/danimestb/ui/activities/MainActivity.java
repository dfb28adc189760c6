/*
 * Top screen host. On first creation it runs StartupTasks.init, launches SplashActivity and places
 * a TopBrowseFragment, with category 10 and service id 2 passed as arguments. The static
 * foreground flag is true between onCreate and onDestroy. Each creation broadcasts the
 * finish-loading action so that a waiting LoadingActivity closes. A new intent relaunches the
 * splash only when the agreement is not stored and AgreementActivity is not showing.
 */
package com.ixvano.android.danimestb.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.ui.fragments.TopBrowseFragment;

import app.base.BaseFragmentActivity;
import startup.StartupTasks;
import app.ui.support.PreferenceReader;

/**
 * アプリケーションのメインとなるActivity。
 * トップ画面のフラグメントを表示。
 */
public class MainActivity extends BaseFragmentActivity {
    public static final int NO_REQUEST_CODE = 0;
    /** MainActivityが生成済みで破棄されていない場合true */
    private static boolean foreground;
    /**
     * The splash result is ignored; the launcher only starts the splash screen, and like any
     * result launcher it must be registered before the activity starts.
     */
    final ActivityResultLauncher<Intent> splashLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
            });


    /**
     * MainActivityが生成済みで、まだ破棄されていない場合にtrueを返す。
     * @return 生成済みで破棄されていなければtrue
     */
    public static boolean isInForeground() {
        return foreground;
    }

    @Override
    public final void onBackPressed() {
        final FragmentManager fm = getSupportFragmentManager();
        // Without a browse fragment in that container, back gets the plain default handling.
        final BrowseSupportFragment browseFragment = (BrowseSupportFragment) fm.findFragmentById(2131362104);
        if(browseFragment == null) {
            super.onBackPressed();
            return;
        }
        // ヘッダー表示中であれば戻る操作の後に終了する
        final boolean closeApplication = browseFragment.isShowingHeaders();
        // The header state is read before super.onBackPressed because back can change it; if
        // headers were showing, the activity finishes after the back is handled.
        super.onBackPressed();
        if(closeApplication) {
            finish();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558440);
        foreground = true;
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.sendBroadcast(new Intent("com.ixvano.android.danimestb.ACTION_FINISH_LOADING"));
        // 初回生成時はスプラッシュ画面を表示し、トップ画面を設定する。
        if (savedInstanceState == null) {
            StartupTasks.init();
            final Intent intent = new Intent(this, SplashActivity.class);
            // Reads as false when the extra is absent.
            boolean noContinueCheck = getIntent().getBooleanExtra("no_continue_check", false);
            // The flag moves from this intent to the splash intent. Removing it means later reads
            // of this intent get false.
            getIntent().removeExtra("no_continue_check");
            intent.putExtra("no_continue_check", noContinueCheck);
            splashLauncher.launch(intent);
            // Added in the same first-creation branch, so a recreated activity keeps its restored
            // fragment instead of receiving a second one.
            Bundle extras = new Bundle();
            extras.putInt("category", 10);
            extras.putInt("service_id", 2);
            replaceFragment(TopBrowseFragment.class.getName(), "top", extras);
        }
    }

    @Override
    protected final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The isShowing check prevents a second splash from launching while an earlier splash's
        // terms screen is still open.
        if (!AgreementActivity.isShowing && !PreferenceReader.getBoolean(MyApplication.getInstance().getApplicationContext(), "agreement5", false)) {
            final Intent i = new Intent(this, SplashActivity.class);
            boolean noContinueCheck = intent.getBooleanExtra("no_continue_check", false);
            // This removes the flag from the activity's current intent, not from the incoming one
            // that was read on the line above.
            getIntent().removeExtra("no_continue_check");
            i.putExtra("no_continue_check", noContinueCheck);
            splashLauncher.launch(i);
        }
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        foreground = false;
    }
}
