package base;

import android.os.Build;
import android.view.View;

import com.ixvano.android.danimestb.R;
import com.ixvano.android.danimestb.ui.activities.ApplicationInformationActivity;

import java.util.Arrays;

import app.base.ApplicationInfoOptionListener;
import app.base.ApplicationInfoResetListener;
import app.ui.support.NonCancelableAlertBuilder;
import safemode.SafeModeManager;

/**
 * The safe-mode button of the application information screen: asks whether to leave safe mode
 * (or to enter it) and hands the answer to the screen.
 */
public final class SafeModeClickListener implements View.OnClickListener {
    private final ApplicationInformationActivity activity;

    public SafeModeClickListener(ApplicationInformationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        boolean safeMode = SafeModeManager.SafeModeState.isSafeMode();
        // true for a model that is not on the blacklist
        boolean recreateAuto = !Arrays.asList(activity.getResources().getStringArray(R.array.safemode_model_blacklist))
                .contains(Build.MODEL);
        String label = safeMode ? "release_safe_mode" : "change_to_safe_mode";
        new NonCancelableAlertBuilder(activity)
                .setMessage(safeMode ? R.string.confirm_release_safe_mode : R.string.confirm_change_to_safe_mode)
                .setPositiveButton(R.string.ok, new ApplicationInfoResetListener(activity, label, recreateAuto, safeMode))
                .setNegativeButton(R.string.cancel, new ApplicationInfoOptionListener(activity, label, recreateAuto))
                .show();
    }
}
