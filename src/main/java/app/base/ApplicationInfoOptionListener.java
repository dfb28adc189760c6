package app.base;

import android.content.DialogInterface;

import com.ixvano.android.danimestb.ui.activities.ApplicationInformationActivity;

/**
 * Click handler that passes the activity, label and flag captured at construction to
 * ApplicationInformationActivity.setOptionEnabled.
 */
public final class ApplicationInfoOptionListener implements DialogInterface.OnClickListener {
    public final ApplicationInformationActivity activity;
    public final boolean enabled;
    public final String label;

    public ApplicationInfoOptionListener(ApplicationInformationActivity applicationInformationActivity, String str, boolean z) {
        this.activity = applicationInformationActivity;
        this.label = str;
        this.enabled = z;
    }

    /**
     * The clicked button index is ignored, so any button on the dialog applies the same value.
     */
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        ApplicationInformationActivity.onSafeModeCanceled(this.activity, this.label, this.enabled);
    }
}
