/*
 * Runs when the user confirms the logout dialog opened by the login settings fragment. It opens a
 * WebActivity on a logout URL that carries an encoded message. The launch goes through the
 * fragment's webLauncher, so the fragment refreshes its menu when that activity returns OK. It
 * then clears local login state: the session store, two session cookies and the stored user status
 * rows, and it broadcasts a request to finish the player.
 */
package com.ixvano.android.danimestb.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.core.app.ActivityOptionsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.StringResources;
import app.http.SessionStore;
import app.ui.support.CookieHelper;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.providers.ProviderContract.UserStatusContract;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 Confirms logout from the login settings screen. */
final class LogoutClickListener
		implements DialogInterface.OnClickListener {
	final SettingsActivity.LoginSettingsFragment fragment;
	LogoutClickListener(final SettingsActivity.LoginSettingsFragment fragment) {
		this.fragment = fragment;
	}
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		final SettingsActivity.LoginSettingsFragment loginSettingsFragment = fragment;
		// Nothing happens when the fragment is detached, because both the intent and the animation
		// options need its activity.
		if (loginSettingsFragment.getActivity() != null) {
			String logoutMessage = null;
			try {
				logoutMessage = URLEncoder.encode(
						loginSettingsFragment.getString(2131689649), "UTF-8");
			}
			catch (final UnsupportedEncodingException e) {throw new RuntimeException(e);}
			String url = StringResources.getUrl(2131362271);
			// The message was URL-encoded above so that spaces or '&' in the string cannot break
			// the query; for example, "a b" becomes "a+b".
			url += "?message=" + logoutMessage + "&dispflg=1";
			final Intent intent = new Intent(loginSettingsFragment.getActivity(), WebActivity.class);
			intent.putExtra("cancelable", true);
			intent.putExtra("url", url);
			ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(
					loginSettingsFragment.getActivity(), 2130772002, 2130771993);
			loginSettingsFragment.webLauncher.launch(intent, options);
			Context ctx = MyApplication.getInstance();
			SessionStore.getInstance().clear();
			CookieHelper.removeCookie("certificate_session_id");
			CookieHelper.removeCookie("JSESSIONID");
			// SettingsActivity has an observer on this URI, so if the provider reports the
			// deletion, the settings menu is rebuilt.
			ctx.getContentResolver().delete(UserStatusContract.CONTENT_URI, null, null);
			// Sent through LocalBroadcastManager, so only receivers inside this app's process that
			// registered for this action get it.
			final Intent finishIntent = new Intent("com.ixvano.android.danimestb.ACTION_FINISH_PLAYER");
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(finishIntent);
			SettingsActivity.logLoginEvent("logout");
			SettingsActivity.logAnalyticsEvent("click_logout");
		}
	}
}
