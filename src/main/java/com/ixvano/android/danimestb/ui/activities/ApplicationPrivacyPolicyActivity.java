/*
 * Standalone privacy-policy screen. It first broadcasts the finish-loading action so a listening
 * loading screen closes. It then places a WebFragment in the content area, passing the policy URL
 * under the "url" argument, and closes when the close button is pressed. AgreementActivity's
 * PrivacyPolicyFragment shows the same URL resource.
 */
package com.ixvano.android.danimestb.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvano.android.danimestb.R;
import com.ixvano.android.danimestb.ui.fragments.WebFragment;

import app.base.BaseFragmentActivity;
import app.config.StringResources;
import app.text.Labeled;
import app.tracking.ScreenTracker;

/**
 * ApplicationPrivacyPolicyActivity.
 * アプリケーションのプライバシポリシ表示。
 */
public class ApplicationPrivacyPolicyActivity extends BaseFragmentActivity implements Labeled {
    @Override
    public final String getLabel() {
        return "PrivacyPolicy";
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558434);
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // Sent before the fragment is set up, so a LoadingActivity registered for this action
        // finishes as this screen opens.
        manager.sendBroadcast(new Intent("com.ixvano.android.danimestb.ACTION_FINISH_LOADING"));
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction transaction = fm.beginTransaction();
        final Bundle extras = new Bundle();
        extras.putString("url", StringResources.get(2131362267));
        final Fragment fragment = new WebFragment();
        // The arguments are attached before the transaction commits, so the fragment has the URL
        // from its first lifecycle call.
        fragment.setArguments(extras);
        transaction.replace(R.id.content, fragment);
        transaction.commit();
        final Button closeButton = findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                finish();
            }
        });
    }

    /**
     * A long back press is reported as not handled, skipping the default long-press handling for
     * back; every other key falls through to the base class.
     */
    @Override
    public final boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    protected final void onResume() {
        super.onResume();
        ScreenTracker.trackScreen(this); // スクリーンの計測
    }
}
