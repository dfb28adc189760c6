/*
 * Dialog click handler that ignores which dialog and button were clicked and forwards four values
 * fixed at construction to ApplicationInformationActivity.onSafeModeConfirmed. The newSafeMode
 * value is therefore chosen when the dialog is built, not at click time.
 */
package app.base;

import android.content.DialogInterface;

import com.ixvano.android.danimestb.ui.activities.ApplicationInformationActivity;

/**
 * Click handler that passes the activity and the values captured at construction to
 * ApplicationInformationActivity.onSafeModeConfirmed.
 */
public final class ApplicationInfoResetListener implements DialogInterface.OnClickListener {
    public final ApplicationInformationActivity activity;
    public final boolean recreateAutoEnabled;
    public final String label;
    public final boolean newSafeMode;

    public ApplicationInfoResetListener(ApplicationInformationActivity activity, String label, boolean recreateAutoEnabled, boolean newSafeMode) {
        this.activity = activity;
        this.label = label;
        this.recreateAutoEnabled = recreateAutoEnabled;
        this.newSafeMode = newSafeMode;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Both flags are booleans, so the compiler cannot catch them being swapped; they are
        // passed in the same order as the constructor takes them, recreateAutoEnabled before
        // newSafeMode.
        ApplicationInformationActivity.onSafeModeConfirmed(this.activity, this.label, this.recreateAutoEnabled, this.newSafeMode);
    }
}
