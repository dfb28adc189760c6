/*
 * Shows a leanback guided-step menu of account actions whose entries depend on the stored user
 * status. On first creation the activity adds LoginSettingsFragment as root; after a restore it
 * picks up the restored one. It watches the user status content URI, and each change runs
 * refreshActions on the main thread to rebuild the list. Login and logout both open a WebActivity
 * through webLauncher, whose OK result also refreshes the menu. The static helpers build actions
 * and log clicks to two analytics sinks.
 */
package com.ixvano.android.danimestb.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import util.AccountActions;
import app.base.BaseFragmentActivity;
import app.config.StringResources;
import app.idservice.IdServiceManager;
import app.model.UserStatus;
import app.ui.support.Analytics;
import app.ui.support.NonCancelableAlertBuilder;
import app.ui.support.UserAgentProvider;
import app.text.Labeled;
import app.tracking.ScreenTracker;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.providers.ProviderContract.UserStatusContract;

import java.util.ArrayList;
import java.util.List;

/**
 Login settings screen. */
public class SettingsActivity extends BaseFragmentActivity {
	public static class LoginSettingsFragment extends GuidedStepSupportFragment
			implements Labeled {
		public static final int defaultId = 0;
		/**
		 * These ids are both stored in the actions and switched on in onGuidedActionClicked, so
		 * each must stay unique.
		 */
		private static final int idLogin = 0, idLogout = 1, idRegist = 2;
		private static final int idCancelMembership = 3, idAgeValid = 4;
		private static final int idAppInfo = 5, idEula = 6;
		final ActivityResultLauncher<Intent> webLauncher =
				registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
					if (result.getResultCode() == Activity.RESULT_OK)
						refreshActions(LoginSettingsFragment.this);
				});
		/**
		 * Builds a fresh list. If buildActions returns early, the current entries are kept.
		 */
		static void refreshActions(final LoginSettingsFragment fragment) {
			List<GuidedAction> actions = new ArrayList<>();
			fragment.buildActions(actions);
			if (!actions.isEmpty())
				fragment.setActions(actions);
		}
		@Override
		@NonNull
		public final GuidanceStylist.Guidance onCreateGuidance(@NonNull Bundle savedInstanceState) {
			final String title;
			// The title is chosen once, when the guidance is created; refreshActions only replaces
			// the actions and does not recompute it.
			if (IdServiceManager.isReady())
				title = getString(2131689658);
			else
				title = getString(2131689657);
			return new GuidanceStylist.Guidance(title, null, null, null);
		}
		@Override
		public final void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
			buildActions(actions);
		}
		@Override
		public final void onGuidedActionClicked(final GuidedAction action) {
			// GuidedAction stores ids as long; they are narrowed back to int to match the
			// constants.
			switch ((int)action.getId()) {
				case idLogin:
					// Without an activity, only the analytics events below are sent.
					if (getActivity() != null) {
						final String loginURL = StringResources.getUrl(2131362270);
						final Intent intent = new Intent(getActivity(), WebActivity.class);
						intent.putExtra("cancelable", true);
						intent.putExtra("url", loginURL);
						final ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(
								getActivity(), 2130772002, 2130771993);
						webLauncher.launch(intent, options);
					}
					logLoginEvent("login");
					logAnalyticsEvent("click_login");
					break;
				case idLogout:
					// Logout happens only through the positive button, handled by
					// LogoutClickListener; the negative button has no listener.
					new NonCancelableAlertBuilder(getActivity())
							.setTitle(2131689573).setPositiveButton(
									2131689525, new LogoutClickListener(this)).setNegativeButton(2131689515, null).show();
					break;
				case idRegist:
					AccountActions.showRegistration(getActivity());
					logLoginEvent("regist");
					logAnalyticsEvent("click_regist");
					break;
				case idCancelMembership:
					AccountActions.showScreen(getActivity(), 2131558435);
					logLoginEvent("can");
					logAnalyticsEvent("click_cancel");
					break;
				case idAgeValid:
					AccountActions.showScreen(getActivity(), 2131558430);
					logAnalyticsEvent("click_age_auth");
					break;
				case idAppInfo:
					if (getActivity() != null)
						getActivity().startActivity(new Intent(getActivity(), ApplicationInformationActivity.class));
					logLoginEvent("appInfo");
					logAnalyticsEvent("click_appInfo");
					break;
				case idEula:
					// The EULA entry shows a bundled asset page and is logged under the "oss"
					// label.
					AccountActions.showWebPage(getActivity(), "file:///android_asset/eula.html");
					logLoginEvent("oss");
					logAnalyticsEvent("click_oss");
					break;
				default:
					break;
			}
		}
		/** Fills the menu according to the user's login state. */
		private void buildActions(final List<GuidedAction> actions) {
			// Returns with the list untouched if there is no activity, the fragment is not added
			// or its manager has saved state.
			if (getActivity() == null || ! isAdded() ||
					getParentFragmentManager().isStateSaved())
				return;
			final UserStatus userStatus = UserStatus.load(getActivity());
			// When the ID manager is enabled, neither login nor logout is offered. Otherwise a
			// member or guest sees logout and anyone else sees login. For example, a guest with
			// the manager disabled gets logout, age validation, register, app info and EULA.
			if (!UserAgentProvider.isIdManagerEnabled())
				if (userStatus.isMemberOrGuest())
					addAction(getActivity(), actions, idLogout, getString(2131689708), null);
				else
					addAction(getActivity(), actions, idLogin, getString(2131689707), null);
			addAction(getActivity(), actions, idAgeValid, getString(2131689702), null);
			// Members see cancel membership in place of register, so exactly one of the two
			// appears on each build.
			if (userStatus.isMember())
				addAction(getActivity(), actions, idCancelMembership, getString(2131689704), null);
			else
				addAction(getActivity(), actions, idRegist,
						getString(2131689715), null);
			// The app info entry shows the version name as its description.
			addAction(getActivity(), actions, idAppInfo, getString(2131689703), UserAgentProvider.getAppVersionName(getActivity()));
			addAction(getActivity(), actions, idEula, getString(2131689709), null);
		}
		@Override
		public final void onResume() {
			super.onResume();
			ScreenTracker.track(this);
		}
		@Override
		public final int onProvideTheme() { return 2131755240; }
		@Override
		public final String getLabel() { return "Login"; }
	} //LoginSettingsFragment
	/**
	 * Refreshes loginFragment, which is set on first creation or found again after a restore.
	 */
	private final ContentObserver contentObserver =
			new ContentObserver(new Handler(Looper.getMainLooper())) {
				@Override
				public final void onChange(final boolean selfChange) {
					// onChange already runs on the main-looper handler, so runOnUiThread runs the
					// refresh at once there and queues it when called from another thread.
					final Runnable runnable = new Runnable() {
						@Override
						public void run() {
							// loginFragment stays null if the fragment restored into the content
							// container is not a LoginSettingsFragment; changes are then ignored.
							if (loginFragment != null)
								LoginSettingsFragment.refreshActions(loginFragment);
						}
					};
					runOnUiThread(runnable);
				}
			};
	/**
	 * Called by both the fragment and LogoutClickListener, with a fixed category and page path.
	 */
	static void logLoginEvent(final String label) { Analytics.getInstance().sendEvent("fromLoginSetting", label, "/loginSetting", null, null); }
	/**
	 * Logs to the app's FaManager, with screen_name fixed to LoginSetting.
	 */
	static void logAnalyticsEvent(final String action) {
		final Bundle params = new Bundle();
		params.putString("screen_name", "LoginSetting");
		MyApplication.getInstance().getFaManager().logEvent(action, params);
	}
	/**
	 * actions is a raw List, so callers pass List<GuidedAction>; n2 may be null, which leaves the
	 * description empty.
	 */
	static void addAction(final FragmentActivity ctx, final List actions, final long id, final String n1, final String n2) {
		actions.add(new GuidedAction.Builder(ctx).id(id).title(n1).description(n2).build());
	}
	private LoginSettingsFragment loginFragment;
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null bundle means first creation; after a restore the fragment manager has already
		// re-added the fragment, and adding it again would duplicate it.
		if (savedInstanceState == null) {
			loginFragment = new LoginSettingsFragment();
			GuidedStepSupportFragment.addAsRoot(this, loginFragment, android.R.id.content);
		} else {
			final Fragment restored = getSupportFragmentManager().findFragmentById(android.R.id.content);
			if (restored instanceof LoginSettingsFragment)
				loginFragment = (LoginSettingsFragment) restored;
		}
		// true also observes descendant URIs. onDestroy removes the observer, so each registration
		// is paired with this activity instance's life.
		getContentResolver().registerContentObserver(UserStatusContract.CONTENT_URI, true, contentObserver);
		Analytics.getInstance().sendPageView("/loginSetting", null);
	}
	@Override
	protected final void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(contentObserver);
	}
}
