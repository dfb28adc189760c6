/*
 * Alert builder whose dialogs cannot be cancelled by touching outside or by back; instead back
 * clicks the negative button when one was set, and the search key is consumed. create returns null
 * on a thread with no Looper, and show returns null rather than throwing or showing over a
 * finishing activity. ErrorDialogs builds all its dialogs through this class.
 */
package app.ui.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

public final class NonCancelableAlertBuilder extends AlertDialog.Builder {
    /**
     * Set by both setNegativeButton overloads and never reset, so it holds for every dialog this
     * builder creates afterwards.
     */
    private boolean hasNegativeButton;

    public NonCancelableAlertBuilder(Context context) {
        super(context);
    }

    @Override // android.app.AlertDialog.Builder
    public final AlertDialog create() {
        // Callers get null instead of a dialog when the current thread has no Looper.
        if (Looper.myLooper() == null) {
            new Throwable();
            return null;
        }
        AlertDialog dialog = super.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override // android.content.DialogInterface.OnKeyListener
            public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                // Back runs the negative button's click and then dismisses; with no negative
                // button it returns false, and since the dialog is not cancelable, back leaves it
                // open.
                if (keyCode == KeyEvent.KEYCODE_BACK && NonCancelableAlertBuilder.this.hasNegativeButton) {
                    ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                    dialogInterface.dismiss();
                    return true;
                }
                return false;
            }
        });
        return dialog;
    }

    @Override // android.app.AlertDialog.Builder
    public final AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener onClickListener) {
        this.hasNegativeButton = true;
        return super.setNegativeButton(text, onClickListener);
    }

    @Override // android.app.AlertDialog.Builder
    public final AlertDialog show() {
        try {
            if (getContext() != null) {
                if (!(getContext() instanceof Activity) || !((Activity) getContext()).isFinishing()) {
                    return super.show();
                }
                return null;
            }
            return null;
        } catch (Throwable unused) {
            return null;
        }
    }

    @Override // android.app.AlertDialog.Builder
    public final AlertDialog.Builder setNegativeButton(int textId, DialogInterface.OnClickListener onClickListener) {
        this.hasNegativeButton = true;
        return super.setNegativeButton(textId, onClickListener);
    }
}
