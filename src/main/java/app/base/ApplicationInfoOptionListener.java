/*
 * Dialog click handler that ignores which dialog and button were clicked and calls
 * ApplicationInformationActivity.onSafeModeCanceled with the activity, label and flag fixed when
 * the handler was built.
 */
package app.base;

import android.content.DialogInterface;

import com.ixvano.android.danimestb.ui.activities.ApplicationInformationActivity;

/**
 * Click handler that passes the activity, label and recreate-auto flag captured at construction to
 * ApplicationInformationActivity.onSafeModeCanceled.
 */
public final class ApplicationInfoOptionListener implements DialogInterface.OnClickListener {
    public final ApplicationInformationActivity activity;
    public final boolean recreateAutoEnabled;
    public final String label;

    public ApplicationInfoOptionListener(ApplicationInformationActivity activity, String label, boolean recreateAutoEnabled) {
        this.activity = activity;
        this.label = label;
        this.recreateAutoEnabled = recreateAutoEnabled;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The activity is passed to a static method, so this listener keeps a strong reference to
        // it for as long as the dialog holds the listener.
        ApplicationInformationActivity.onSafeModeCanceled(this.activity, this.label, this.recreateAutoEnabled);
    }
}
