/*
 * Dismiss listener with an empty body; ErrorDialogs installs it on the dialogs it tracks.
 */
package app.ui.support;

import android.content.DialogInterface;

final class NoopDismissListener implements DialogInterface.OnDismissListener {
    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
    }
}
