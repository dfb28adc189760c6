package app.base;

import android.content.DialogInterface;

import com.ixvano.android.danimestb.ui.activities.ApplicationInformationActivity;

/**
 * Click handler that passes the activity and the values captured at construction to
 * ApplicationInformationActivity.resetApplicationInfo.
 */
public final class ApplicationInfoResetListener implements DialogInterface.OnClickListener {
    public final ApplicationInformationActivity activity;
    public final boolean confirmed;
    public final String label;
    public final boolean notify;

    public ApplicationInfoResetListener(ApplicationInformationActivity applicationInformationActivity, String str, boolean z, boolean z2) {
        this.activity = applicationInformationActivity;
        this.label = str;
        this.confirmed = z;
        this.notify = z2;
    }

    /**
     * Which button was pressed is ignored; every click triggers the same reset.
     */
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        ApplicationInformationActivity.onSafeModeConfirmed(this.activity, this.label, this.confirmed, this.notify);
    }
}
