/*
 * Drives the whole app under Robolectric through AppRunner against the server that
 * AppRunner.prepareDevice starts, and checks the launch path from the agreement through the splash
 * to the top menu or the continue screen, as well as the settings entries, the safe-mode switch
 * and model list, and how the ID manager's session and local-id check decide between staying and
 * exiting. setUp prepares the device before each test and keeps the default shared preferences,
 * where tests write the "agreement5" flag before launching and read back "operating_mode" and
 * "blacklist_isread". Tests that need the top menu go through startAgreed; openSettings then
 * relies on MainActivity being on top with its fragment tagged "top".
 */
package com.ixvano.android.danimestb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.DialogInterface;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;
import androidx.preference.PreferenceManager;

import com.ixvano.android.danimestb.ui.activities.AgreementActivity;
import com.ixvano.android.danimestb.ui.activities.ApplicationInformationActivity;
import com.ixvano.android.danimestb.ui.activities.CheckLocalIdActivity;
import com.ixvano.android.danimestb.ui.activities.ContinueActivity;
import com.ixvano.android.danimestb.ui.activities.MainActivity;
import com.ixvano.android.danimestb.providers.ProviderContract.UserStatusContract;
import com.ixvano.android.danimestb.ui.activities.SettingsActivity;
import com.ixvano.android.danimestb.ui.activities.SplashActivity;
import com.ixvano.android.danimestb.ui.fragments.TopBrowseFragment;
import com.ixvano.android.danimestb.command.request.ResumeRequest;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import app.http.SessionStore;
import app.idservice.IdServiceManager;
import presenters.ImageCardPresenter;
import safemode.OperatingMode;
import safemode.SafeModeManager;

/** The start of the app, its agreement, the settings screens and the safe-mode and local-id rules. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * Default shared preferences of the Robolectric application; the same store the app reads at
     * launch and writes when the user agrees or switches safe mode.
     */
    private SharedPreferences prefs;
    /**
     * Base URL returned by prepareDevice; the resume test posts an RPC to it directly before the
     * app starts.
     */
    private String server;

    @Before
    public void setUp() throws Exception {
        // Must run before any AppRunner launch, so each test starts with the device and server
        // ready.
        server = AppRunner.prepareDevice();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Stores the agreement with commit, which writes synchronously so the app sees it at launch,
     * then runs 2 s and waits up to 20 s for the splash to log its finish; it fails the test
     * unless MainActivity ends on top.
     */
    private AppRunner startAgreed() throws Exception {
        prefs.edit().putBoolean("agreement5", true).commit();
        AppRunner app = new AppRunner().launch().run(2000);
        app.runUntil(() -> app.log.contains("SplashActivity finished"), 20000);
        assertTrue(app.log.toString(), app.top() instanceof MainActivity);
        return app;
    }

    @Test
    public void firstStartShowsTheAgreementAndAcceptingItStoresItAndShowsTheTopMenu() throws Exception {
        // Without the flag in preferences, the agreement screen is what stands on top after 2 s.
        AppRunner app = new AppRunner().launch().run(2000);
        assertTrue(app.log.toString(), app.top() instanceof AgreementActivity);
        app.top().findViewById(R.id.button_agree).performClick();
        // After 1.5 s the flag is already stored but the splash must still show; 500 ms more
        // brings it past its 2 s minimum, after which the wait for its finish can begin.
        app.run(1500);
        assertTrue(prefs.getBoolean("agreement5", false));
        assertTrue("the splash stays at least 2 s: " + app.log, app.top() instanceof SplashActivity);
        app.run(500).runUntil(() -> app.log.contains("SplashActivity finished"), 20000);
        assertTrue(app.log.toString(), app.top() instanceof MainActivity);
        assertTrue(app.log.toString().contains("SplashActivity finished"));
        // The fragment tag "top" is the one openSettings looks up, so this also guards that
        // helper.
        assertNotNull(((FragmentActivity) app.top()).getSupportFragmentManager().findFragmentByTag("top"));
        assertTrue(app.visibleText(), app.visibleText().contains("マイページ"));
    }

    @Test
    public void aLaterStartShowsTheContinueDialogWhenTheServerHasAResumePoint() throws Exception {
        // watching an episode (its video file request) leaves the resume point on the server
        HttpURLConnection rpc = (HttpURLConnection) new URL(server + "/rpc/videoFileList").openConnection();
        // setDoOutput(true) is required before getOutputStream; the body is a one-call JSON-RPC
        // batch, as the server expects an array.
        rpc.setDoOutput(true);
        rpc.getOutputStream().write(("[{\"jsonrpc\":\"2.0\",\"id\":\"\",\"method\":\"videoFileList\",\"params\":"
                + "{\"videoEpisodeId\":\"1000101\",\"requestLocation\":2,\"qualitySetting\":1}}]").getBytes(StandardCharsets.UTF_8));
        // getResponseCode sends the request and waits, so the resume point is recorded before the
        // app is launched.
        assertEquals(200, rpc.getResponseCode());
        prefs.edit().putBoolean("agreement5", true).commit();
        AppRunner app = new AppRunner().launch().run(2000);
        // Waits for ContinueActivity rather than the splash finish, because a stored resume point
        // leads there instead of to the top menu.
        app.runUntil(() -> app.top() instanceof ContinueActivity, 20000);
        assertTrue(app.log.toString(), app.top() instanceof ContinueActivity);
        assertTrue(app.visibleText(), app.visibleText().contains("星屑のパイロット 第1話 目覚める機体"));
    }

    @Test
    public void refusingTheAgreementExitsTheApp() throws Exception {
        AppRunner app = new AppRunner().launch().run(2000);
        app.top().findViewById(R.id.button_cancel).performClick();
        // After 500 ms the app has exited and the agreement flag was never written.
        app.run(500);
        assertTrue(app.log.toString(), app.exited());
        assertFalse(prefs.getBoolean("agreement5", false));
    }

    /** Opens the settings from the top menu. */
    private GuidedStepSupportFragment openSettings(AppRunner app) throws Exception {
        // Calls the click handler directly with null view holder and row, so the handler must pick
        // the settings screen from the TitleImageItem alone, built from the settings string and
        // drawable.
        TopBrowseFragment top = (TopBrowseFragment) ((FragmentActivity) app.top()).getSupportFragmentManager().findFragmentByTag("top");
        top.onItemClicked(null, new ImageCardPresenter.TitleImageItem(R.string.option_settings, R.drawable.setting_other), null, null);
        app.run(500);
        assertTrue(app.log.toString(), app.top() instanceof SettingsActivity);
        // Returns the guided step now shown in SettingsActivity, whose actions the tests click by
        // index.
        return GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(((FragmentActivity) app.top()).getSupportFragmentManager());
    }

    /**
     * Joins action titles with single spaces and trims the trailing one, so four actions become
     * one string like "A B C D" that a single assertEquals can compare.
     */
    private static String titles(GuidedStepSupportFragment settings) {
        StringBuilder titles = new StringBuilder();
        for (GuidedAction action : settings.getActions()) {
            titles.append(action.getTitle()).append(' ');
        }
        return titles.toString().trim();
    }

    @Test
    public void settingsAndApplicationInformationAreReachedFromTheTopMenu() throws Exception {
        AppRunner app = startAgreed();
        GuidedStepSupportFragment settings = openSettings(app);
        // the ID manager signs the user in, so there is no login entry; the stand-in's user is no member
        assertEquals("アカウント設定", settings.getGuidanceStylist().getTitleView().getText().toString());
        // With the ID manager installed the list has four entries: index 2 opens the application
        // information and index 3 the license.
        assertEquals("年齢認証 新規登録 アプリ情報 ライセンス", titles(settings));
        settings.onGuidedActionClicked(settings.getActions().get(2));
        app.run(500);
        assertTrue(app.log.toString(), app.top() instanceof ApplicationInformationActivity);
        assertTrue(app.visibleText(), app.visibleText().contains("バージョン 1.0"));
        // a change of the stored status while the settings are covered keeps their entries
        app.top().getContentResolver().delete(UserStatusContract.CONTENT_URI, null, null);
        app.run(200);
        assertEquals("年齢認証 新規登録 アプリ情報 ライセンス", titles(settings));
        settings.onGuidedActionClicked(settings.getActions().get(3));
        app.run(500);
        WebView page = app.top().findViewById(R.id.web_view);
        // WebView loading is asynchronous, so the runner polls up to 5 s for the last loaded URL.
        app.runUntil(() -> "file:///android_asset/eula.html".equals(shadowOf(page).getLastLoadedUrl()), 5000);
        assertEquals("file:///android_asset/eula.html", shadowOf(page).getLastLoadedUrl());
        // Reads the asset itself, since the page is not rendered under Robolectric; this proves
        // the loaded file holds the license heading.
        assertTrue(new String(app.top().getAssets().open("eula.html").readAllBytes(), StandardCharsets.UTF_8).contains("<h1>ライセンス</h1>"));
    }

    @Test
    public void logoutFromTheSettingsClearsTheSessionAndOpensTheLogoutPage() throws Exception {
        // without the ID manager the user logs in and out on the service's pages
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.ixvano.android.idmanager");
        AppRunner app = startAgreed();
        // Gives the logout something to clear.
        SessionStore.getInstance().setString("user-1");
        GuidedStepSupportFragment settings = openSettings(app);
        assertEquals("ログイン設定", settings.getGuidanceStylist().getTitleView().getText().toString());
        settings.onGuidedActionClicked(settings.getActions().get(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.run(500);
        assertEquals(null, SessionStore.getInstance().getString());
        // The logout page URL arrives as the "url" extra of the activity now on top; the pattern
        // pins the path and dispflg=1 while letting the message parameter vary.
        assertTrue(app.top().getIntent().getStringExtra("url"), app.top().getIntent().getStringExtra("url")
                .matches(".*/web/logout\\.html\\?message=%E3%83%AD.*&dispflg=1"));
        // After logout the first entry turns into login, giving five entries in all.
        assertEquals("ログイン 年齢認証 新規登録 アプリ情報 ライセンス", titles(settings));
    }

    @Test
    public void theSafeModeButtonSwitchesSafeModeOnAndOffAfterConfirmation() throws Exception {
        AppRunner app = new AppRunner();
        // Starts the information screen directly, skipping launcher and agreement, since only the
        // safe-mode button is under test.
        app.start(new Intent(RuntimeEnvironment.getApplication(), ApplicationInformationActivity.class));
        assertTrue(app.visibleText(), app.visibleText().contains("セーフモードは解除されています。"));
        // Each press opens a confirmation; the positive button switches to SAFE_MODE_USER, stored
        // as 1 under "operating_mode".
        app.top().findViewById(R.id.btnSafeModeRelease).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.run(200);
        assertEquals(OperatingMode.SAFE_MODE_USER, SafeModeManager.getCurrentMode());
        assertEquals(1, prefs.getInt("operating_mode", -1));
        assertTrue(app.visibleText(), app.visibleText().contains("セーフモードで動作しています。"));
        app.top().findViewById(R.id.btnSafeModeRelease).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.run(100);
        assertEquals(OperatingMode.SAFE_MODE_USER, SafeModeManager.getCurrentMode());
        app.top().findViewById(R.id.btnSafeModeRelease).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.run(100);
        // Confirming again goes back to NORMAL, stored as 0.
        assertEquals(OperatingMode.NORMAL, SafeModeManager.getCurrentMode());
        assertEquals(0, prefs.getInt("operating_mode", -1));
    }

    @Test
    public void aListedModelStartsInSafeModeOnceAndKeepsTheUsersLaterChoice() throws Exception {
        MyApplication application = MyApplication.getInstance();
        // ShadowBuild.setModel changes Build.MODEL, and calling onCreate again reruns the start-up
        // check against that model.
        ShadowBuild.setModel("ASTB-SAFE-1");
        application.onCreate();
        assertEquals(OperatingMode.SAFE_MODE_BLACK_LIST, SafeModeManager.getCurrentMode());
        // The flag records that the listed-model rule has been applied once.
        assertTrue(prefs.getBoolean("blacklist_isread", false));
        SafeModeManager.SafeModeState.applyMode(OperatingMode.NORMAL);
        // Even with that flag cleared, a second onCreate keeps the NORMAL mode the user chose
        // instead of applying the list again.
        common.Logger.setBlacklistRead(false);
        application.onCreate();
        assertEquals(OperatingMode.NORMAL, SafeModeManager.getCurrentMode());
    }

    @Test
    public void theIdManagersDefaultChangeLogsOutAndClosesTheScreens() throws Exception {
        AppRunner app = startAgreed();
        SessionStore.getInstance().setString("user-1");
        // The app must already have a receiver for this action once the top menu is up; 200 ms is
        // enough for it to log out and close every screen.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.ixvano.android.idmanager.action.DOCOMOID_SET_DEFAULT"));
        app.run(200);
        // the background poll's next request signs in again, with the ID manager's new default
        assertNotEquals("user-1", SessionStore.getInstance().getString());
        assertTrue(app.log.toString(), app.exited());
    }

    @Test
    public void aRequestFromTheStartTakesAOneTimePasswordFromTheIdManagerAsTheSessionThatTheLocalIdCheckPassesAndAnyOtherLogsOutAndExits() throws Exception {
        // Starts with no session, so the start-up requests must obtain one from the ID manager.
        SessionStore.getInstance().clear();
        AppRunner app = startAgreed();
        assertNotNull(SessionStore.getInstance().getString());
        // a later request carries the session to the ID manager's check: one it did not issue is replaced
        SessionStore.getInstance().setString("not-issued");
        // The listener ignores the result; only the request's effect on the stored session matters
        // here.
        new ResumeRequest(app.top(), false).start(result -> { });
        app.run(500);
        assertNotEquals("not-issued", SessionStore.getInstance().getString());
        assertNotNull(SessionStore.getInstance().getString());
        // With a session the ID manager issued, the local-id check lets the user through to
        // MainActivity.
        app.start(new Intent(RuntimeEnvironment.getApplication(), CheckLocalIdActivity.class));
        app.run(500);
        assertTrue(app.log.toString(), app.top() instanceof MainActivity);

        // A session it did not issue makes the check fail: the screen stays with its message, and
        // confirming the dialog exits the app and clears the session.
        SessionStore.getInstance().setString("not-issued");
        app.start(new Intent(RuntimeEnvironment.getApplication(), CheckLocalIdActivity.class));
        app.run(500);
        assertTrue(app.log.toString(), app.top() instanceof CheckLocalIdActivity);
        assertTrue(app.visibleText(), app.visibleText().contains("ID管理アプリでアカウントを確認できませんでした"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.run(200);
        assertTrue(app.log.toString(), app.exited());
        assertEquals(null, SessionStore.getInstance().getString());
    }

    @Test
    public void releasingTheIdManagerAlsoUnbindsAConnectionThatHasNotArrivedYet() throws Exception {
        // Runs the app first so the manager singleton exists in a running app.
        startAgreed();
        IdServiceManager manager = IdServiceManager.getInstance(RuntimeEnvironment.getApplication());
        // Starts a bind whose connection Robolectric has not delivered yet; release must still
        // unbind it.
        manager.getLocalId("user-1", null);
        manager.release();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }
}
