/*
 * Static helpers that build and show alert dialogs through NonCancelableAlertBuilder, keeping at
 * most one tracked dialog in each of two slots. showConfirmDialog fills activeDialog after
 * dismissing the previous one, and showErrorDialog fills fragmentDialog through showBuilderDialog
 * after dismissing the one shown for the same activity; showDialogForCode shows untracked dialogs.
 * Every method that touches a slot locks on the class, and the nested synchronized blocks re-enter
 * that same monitor. The type-9 confirm dialog also installs dismissCallback as the application's
 * background listener.
 */
package app.ui.support;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.command.Command;
import com.ixvano.android.danimestb.fa.FAManager;

import util.AccountActions;
import app.config.StringResources;

public final class ErrorDialogs {
    /**
     * Set only by showConfirmDialog and cleared by dismissActiveDialog; it stays null after a show
     * that returned null because the activity was finishing or showing failed.
     */
    private static AlertDialog activeDialog;
    /**
     * Set only by showBuilderDialog; hasActiveDialog does not report it and dismissActiveDialog
     * does not close it.
     */
    private static AlertDialog fragmentDialog;
    /**
     * Installed by the type-9 confirm dialog; whenever the application later goes to the
     * background it runs AccountCleaner.clearAccount with the application instance, and nothing in
     * this class removes it.
     */
    private static final MyApplication.BackgroundListener dismissCallback = new MyApplication.BackgroundListener() {
        @Override // com.ixvano.android.danimestb.MyApplication.BackgroundListener
        public final void onBackground() {
            AccountCleaner.clearAccount(MyApplication.getInstance());
        }
    };

    public static synchronized void dismissActiveDialog() {
        synchronized (ErrorDialogs.class) {
            AlertDialog alertDialog = activeDialog;
            if (alertDialog != null) {
                alertDialog.dismiss();
                activeDialog = null;
            }
        }
    }

    /**
     * Dismisses only when the dialog's context equals the given activity, but drops the reference
     * in every case, so a dialog from another activity stays on screen untracked. Any exception
     * from the check or dismiss is ignored.
     */
    private static synchronized void dismissDialogFor(FragmentActivity fragmentActivity) {
        synchronized (ErrorDialogs.class) {
            AlertDialog alertDialog = fragmentDialog;
            if (alertDialog != null) {
                try {
                    if (alertDialog.getContext().equals(fragmentActivity)) {
                        fragmentDialog.dismiss();
                    }
                } catch (Exception unused) {
                }
                fragmentDialog = null;
            }
        }
    }

    /**
     * Reports only the showConfirmDialog slot, not fragmentDialog or dialogs from
     * showDialogForCode.
     */
    public static synchronized boolean hasActiveDialog() {
        boolean hasDialog;
        synchronized (ErrorDialogs.class) {
            hasDialog = activeDialog != null;
        }
        return hasDialog;
    }

    @SuppressLint({"NonConstantResourceId"})
    public static void showDialogForCode(final Context context, DialogInterface.OnClickListener onClickListener, int messageId, Object... formatArgs) {
        // Nothing is shown for a destroyed activity or for a messageId without a case below, and
        // none of these dialogs is tracked, so dismissActiveDialog never closes them.
        if ((context instanceof Activity) && ((Activity) context).isDestroyed()) {
            return;
        }
        switch (messageId) {
            case 2131689660:
                // The caller's listener runs on the positive button; with no negative button, back
                // cannot close this dialog.
                new NonCancelableAlertBuilder(context).setTitle(2131689724).setMessage(context.getString(messageId)).setCancelable(false).setPositiveButton(2131689517, onClickListener).show();
                return;
            case 2131689665:
                new NonCancelableAlertBuilder(context).setTitle(2131689733).setMessage(context.getString(messageId)).setCancelable(false).setPositiveButton(2131689527, onClickListener).show();
                return;
            case 2131689670:
            case 2131689671:
            case 2131689672:
                // These codes need formatArgs[0] and formatArgs[1]. formatArgs[0] fills the message and is
                // logged with an "SL" prefix.
                MyApplication.getInstance().getFaManager().logAlertError(formatArgs[0].toString(), formatArgs[1].toString(), "TitleDetail_launch", "http_error");
                // The same two values also go to Crashlytics as a recorded non-fatal exception;
                // fewer than two formatArgs throw before any dialog is shown.
                FAManager.ErrorLogException errorLogException = new FAManager.ErrorLogException("http_error", "SL" + formatArgs[0], formatArgs[1].toString(), null);
                errorLogException.getMessage();
                FirebaseCrashlytics.getInstance().recordException(errorLogException);
                // For these codes the caller's onClickListener is ignored; the positive button
                // finishes the context when it is an Activity.
                new NonCancelableAlertBuilder(context).setTitle(2131689739).setMessage(context.getString(messageId, formatArgs[0])).setCancelable(false).setPositiveButton(2131689517, new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        if (context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                    }
                }).show();
                return;
            case 2131689742:
                // Title and message both use resource messageId. The message needs formatArgs[0].
                new NonCancelableAlertBuilder(context).setTitle(messageId).setMessage(context.getString(messageId, formatArgs[0])).setCancelable(false).setPositiveButton(2131689517, onClickListener).show();
                return;
            default:
                break;
        }
    }

    /**
     * Null and "" both take the default, e.g. defaultIfEmpty(null, "X") and defaultIfEmpty("",
     * "X") return "X", while " " is kept.
     */
    private static String defaultIfEmpty(String text, String defaultText) {
        return TextUtils.isEmpty(text) ? defaultText : text;
    }

    /**
     * A null builder shows nothing and leaves the current dialog in place.
     */
    private static synchronized void showBuilderDialog(FragmentActivity fragmentActivity, AlertDialog.Builder builder) {
        synchronized (ErrorDialogs.class) {
            if (builder != null) {
                dismissDialogFor(fragmentActivity);
                AlertDialog dialog = builder.create();
                // A dialog holds one dismiss listener, so this replaces any listener set on the
                // builder.
                dialog.setOnDismissListener(new NoopDismissListener());
                fragmentDialog = dialog;
                dialog.show();
            }
        }
    }

    /**
     * The type picks the default title, message and buttons. An empty title or message gets the
     * type's default. Unknown types keep the text as given, including null.
     */
    public static synchronized void showConfirmDialog(final Context context, String title, String message, int type, final DialogInterface.OnClickListener onClickListener) {
        synchronized (ErrorDialogs.class) {
            if (context != null) {
                // A null context or a finishing activity shows nothing and leaves the current
                // dialog in place.
                if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
                    NonCancelableAlertBuilder nonCancelableAlertBuilder = new NonCancelableAlertBuilder(context);
                    switch (type) {
                        // A negative button makes back press it, so back runs the caller's
                        // listener.
                        case 1:
                            title = defaultIfEmpty(title, context.getString(2131689572));
                            message = defaultIfEmpty(message, context.getString(2131689566));
                            nonCancelableAlertBuilder.setNegativeButton(2131689517, onClickListener);
                            break;
                        case 6:
                            title = defaultIfEmpty(title, context.getString(2131689574));
                            message = defaultIfEmpty(message, context.getString(2131689567));
                            // Only the negative button runs the caller's listener; the positive
                            // button calls AccountActions.deleteAccount instead.
                            nonCancelableAlertBuilder.setPositiveButton(2131689533, new DialogInterface.OnClickListener() {
                                @Override // android.content.DialogInterface.OnClickListener
                                public final void onClick(DialogInterface dialogInterface, int which) {
                                    AccountActions.deleteAccount(context);
                                }
                            }).setNegativeButton(2131689517, onClickListener);
                            break;
                        case 9:
                            title = defaultIfEmpty(title, context.getString(2131689577));
                            message = defaultIfEmpty(message, context.getString(2131689570));
                            // Only a positive button exists, so back does nothing and the caller's
                            // onClickListener is never used.
                            nonCancelableAlertBuilder.setPositiveButton(2131689537, new DialogInterface.OnClickListener() {
                                @Override // android.content.DialogInterface.OnClickListener
                                public final void onClick(DialogInterface dialogInterface, int which) {
                                    AccountCleaner.clearAccount(context);
                                    AccountActions.signOut(context);
                                }
                            });
                            MyApplication.getInstance().setBackgroundListener(dismissCallback);
                            break;
                        case 10:
                            title = defaultIfEmpty(title, context.getString(2131689576));
                            message = defaultIfEmpty(message, context.getString(2131689569));
                            // Same positive action as type 9, but with a negative button for the
                            // caller and without installing dismissCallback.
                            nonCancelableAlertBuilder.setPositiveButton(2131689537, new DialogInterface.OnClickListener() {
                                @Override // android.content.DialogInterface.OnClickListener
                                public final void onClick(DialogInterface dialogInterface, int which) {
                                    AccountCleaner.clearAccount(context);
                                    AccountActions.signOut(context);
                                }
                            }).setNegativeButton(2131689517, onClickListener);
                            break;
                        case 11:
                            title = defaultIfEmpty(title, context.getString(2131689575));
                            message = defaultIfEmpty(message, context.getString(2131689568));
                            // Three buttons; the negative one, also pressed by back, first calls
                            // Command.abortCurrent and then forwards to the listener only when it
                            // is non-null.
                            nonCancelableAlertBuilder.setPositiveButton(2131689524, new DialogInterface.OnClickListener() {
                                @Override // android.content.DialogInterface.OnClickListener
                                public final void onClick(DialogInterface dialogInterface, int which) {
                                    AccountActions.openUrl(context, StringResources.get(2131362270));
                                }
                            }).setNeutralButton(2131689533, new DialogInterface.OnClickListener() {
                                @Override // android.content.DialogInterface.OnClickListener
                                public final void onClick(DialogInterface dialogInterface, int which) {
                                    AccountActions.deleteAccount(context);
                                }
                            }).setNegativeButton(2131689517, new DialogInterface.OnClickListener() {
                                @Override // android.content.DialogInterface.OnClickListener
                                public final void onClick(DialogInterface dialogInterface, int which) {
                                    Command.abortCurrent();
                                    if (onClickListener != null) {
                                        onClickListener.onClick(dialogInterface, which);
                                    }
                                }
                            });
                            break;
                        default:
                            // Unknown types get only a negative button bound to the caller's
                            // listener.
                            nonCancelableAlertBuilder.setNegativeButton(2131689517, onClickListener);
                            break;
                    }
                    // Done after the builder is configured but before showing, so the slot never
                    // holds two dialogs; the call re-enters the monitor already held.
                    dismissActiveDialog();
                    nonCancelableAlertBuilder.setTitle(title).setMessage(message);
                    // NonCancelableAlertBuilder.show returns null when the activity is finishing
                    // or showing throws, leaving the slot empty.
                    activeDialog = nonCancelableAlertBuilder.show();
                }
            }
        }
    }

    public static synchronized void showErrorDialog(final FragmentActivity fragmentActivity, Command.CommandResult commandResult, int titleId, int messageId, final DialogInterface.OnClickListener onClickListener) {
        synchronized (ErrorDialogs.class) {
            if (fragmentActivity != null && !fragmentActivity.isFinishing()) {
                // A cancelled result or one whose booleanArg is true shows nothing; otherwise
                // describe() fills the message's format argument, with the literal "UN" when it is
                // null.
                if (commandResult.isCancelled()) {
                    return;
                }
                if (commandResult.booleanArg()) {
                    return;
                }
                String describe = commandResult.describe();
                if (describe == null) {
                    describe = "UN";
                }
                showBuilderDialog(fragmentActivity, new NonCancelableAlertBuilder(fragmentActivity).setTitle(titleId).setMessage(fragmentActivity.getString(messageId, describe)).setPositiveButton(2131689517, onClickListener));
            }
        }
    }
}
