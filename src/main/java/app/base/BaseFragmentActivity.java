/*
 * Common base for the app's fragment activities: each instance registers a local receiver in
 * onCreate, finishes itself when a local ACTION_FINISH broadcast arrives, and unregisters in
 * onDestroy, which also dismisses the shared ErrorDialogs confirm dialog. The opening animation
 * comes from an optional two-element intent extra applied in onCreate, and the closing one from
 * getTransitionAnimations after back. Subclasses call setupFragment to inflate a layout and place
 * a fragment, built from its class name with the intent extras as arguments, into the errorLayout
 * container. Long-press back returns to MainActivity and the search key opens
 * FreeWordSearchActivity.
 */
package app.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ui.support.AccountCleaner;
import app.ui.support.ErrorDialogs;

import com.ixvano.android.danimestb.R;
import com.ixvano.android.danimestb.ui.activities.FreeWordSearchActivity;
import com.ixvano.android.danimestb.ui.activities.MainActivity;

public abstract class BaseFragmentActivity extends FragmentActivity {
    /**
     * Registered in onCreate and reregisterFinishReceiver and removed in onDestroy, so one local
     * ACTION_FINISH broadcast closes every live instance of every subclass at once.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override // android.content.BroadcastReceiver
        public final void onReceive(Context context, Intent intent) {
            if ("com.ixvano.android.danimestb.ACTION_FINISH".equals(intent.getAction())) {
                BaseFragmentActivity.this.finish();
            }
        }
    };

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent keyEvent) {
        // Only acts when MainActivity reports itself in the foreground; CLEAR_TOP closes the
        // activities stacked above an existing MainActivity in the task. The super call still runs
        // and its result is returned in both cases.
        if (MainActivity.isInForeground() && keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        return super.onKeyLongPress(keyCode, keyEvent);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        return super.onKeyUp(keyCode, keyEvent);
    }

    @Override
    public boolean onSearchRequested() {
        Intent intent = new Intent(this, FreeWordSearchActivity.class);
        startActivity(intent);
        return true;
    }

    /**
     * Element 0 is the enter animation and element 1 the exit animation passed to the close
     * transition; a subclass returning null skips the override in onBackPressed.
     */
    protected int[] getTransitionAnimations() {
        return new int[]{2130771999, 2130771994};
    }

    protected final void reregisterFinishReceiver() {
        // Unregistering before registering keeps a single registration even though onCreate
        // already registered the receiver, so a broadcast does not reach onReceive twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.finishReceiver);
        AccountCleaner.clearAccount(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.finishReceiver, new IntentFilter("com.ixvano.android.danimestb.ACTION_FINISH"));
    }

    protected final void replaceFragment(String className, String tag, Bundle bundle) {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        // The factory builds the fragment from its class name, so className must name a Fragment
        // subclass the factory can instantiate; the transaction replaces whatever occupies
        // errorLayout and commit applies it asynchronously.
        Fragment fragment = supportFragmentManager.getFragmentFactory().instantiate(getClassLoader(), className);
        fragment.setArguments(bundle);
        transaction.replace(R.id.errorLayout, fragment, tag);
        transaction.commit();
    }

    @Override // android.app.Activity
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed so the custom close animation replaces the default one;
        // API 34 and later use overrideActivityTransition, older releases use
        // overridePendingTransition.
        int[] transitionAnimations = getTransitionAnimations();
        if (transitionAnimations != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, transitionAnimations[0], transitionAnimations[1]);
            } else {
                overridePendingTransition(transitionAnimations[0], transitionAnimations[1]);
            }
        }
    }

    @Override // androidx.fragment.app.FragmentActivity, androidx.activity.ComponentActivity, android.app.Activity
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.finishReceiver, new IntentFilter("com.ixvano.android.danimestb.ACTION_FINISH"));
        // Callers may pass exactly two animation ids in this extra; a missing array or any other
        // length leaves the default opening transition.
        int[] intArrayExtra = getIntent().getIntArrayExtra("override_activity_transition_open");
        if (intArrayExtra != null && intArrayExtra.length == 2) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, intArrayExtra[0], intArrayExtra[1]);
            } else {
                overridePendingTransition(intArrayExtra[0], intArrayExtra[1]);
            }
        }
    }

    @Override // androidx.fragment.app.FragmentActivity, android.app.Activity
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.finishReceiver);
        // The ErrorDialogs dialog is static, so destroying any subclass instance dismisses it,
        // even one shown while another activity was in front.
        ErrorDialogs.dismissActiveDialog();
    }

    protected final void setupFragment(Class cls, Bundle savedInstanceState, String tag) {
        // The layout must contain the errorLayout container that replaceFragment targets.
        setContentView(2131558440);
        // On re-creation the FragmentManager restores the existing fragment, so adding one again
        // only when there is no saved state avoids stacking a duplicate.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                arguments.putAll(extras);
            }
            replaceFragment(cls.getName(), tag, arguments);
        }
    }
}
