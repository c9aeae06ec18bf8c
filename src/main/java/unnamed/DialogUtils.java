/*
 * Central place for all dialogs and toasts, keeping the one open message or progress dialog in the
 * static field current. Every message, confirmation and progress goes through show, which closes
 * the previous dialog first. Buttons call their Action through run, which skips null. Callers need
 * no handle to close a dialog, since closeMessage always acts on current.
 */
package unnamed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.avisbudget.driverplus.generic.R;

/**
 * Messages, confirmations, progress and toasts. One message or progress dialog shows at a time:
 * showing another closes the one before, and closeMessage closes whichever is up; a toast closes
 * a progress. A button's action runs when that button is pressed. Back closes a dialog only where
 * that skips no action: a message with an OK action, or a confirmation with a negative action, must
 * be answered.
 */
public final class DialogUtils {
    /**
     * As a static it outlives activities, so it may point at a dialog whose window is gone;
     * closeMessage copes with that.
     */
    private static Dialog current;

    private DialogUtils() {
    }

    public static AlertDialog.Builder getBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static void closeMessage() {
        Dialog dialog = current;
        // Cleared before dismissing, so the field is null even if dismiss throws.
        current = null;
        // isShowing is false once a button has already closed the dialog, and dismiss is then
        // skipped.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The window's activity is already gone.
                e.printStackTrace();
            }
        }
    }

    private static void show(Dialog dialog) {
        // Closing first keeps at most one dialog in current, and the new one takes its place
        // before it shows.
        closeMessage();
        current = dialog;
        dialog.show();
    }

    public static void showMessage(Context context, int message) {
        showMessage(context, context.getString(message), null);
    }

    public static void showMessage(Context context, String message) {
        showMessage(context, message, null);
    }

    public static void showMessage(Context context, int message, Action onOk) {
        showMessage(context, context.getString(message), onOk);
    }

    public static void showMessage(Context context, String message, Action onOk) {
        // The OK button runs onOk, if any, and the dialog then closes.
        show(getBuilder(context)
                .setMessage(message)
                .setCancelable(onOk == null)
                .setPositiveButton(R.string.ok, (dialog, which) -> run(onOk))
                .create());
    }

    /** Shows a custom view with one button that closes it. */
    public static void showMessage(Context context, View view, String closeText) {
        // A null listener still closes the dialog when its button is pressed.
        show(getBuilder(context)
                .setView(view)
                .setPositiveButton(closeText, null)
                .create());
    }

    public static void showMessageConfirm(Context context, int message, Action onYes) {
        confirm(context, null, context.getString(message), null, R.string.cancel, R.string.yes, null, onYes);
    }

    public static void showMessageConfirm(Context context, int message, int negative, int positive, Action onPositive) {
        confirm(context, null, context.getString(message), null, negative, positive, null, onPositive);
    }

    public static void showMessageConfirm(Context context, int message, int negative, int positive,
                                          Action onNegative, Action onPositive) {
        confirm(context, null, context.getString(message), null, negative, positive, onNegative, onPositive);
    }

    public static void showMessageConfirm(Context context, String message, int negative, int positive, Action onPositive) {
        confirm(context, null, message, null, negative, positive, null, onPositive);
    }

    public static void showMessageConfirm(Context context, View view, int negative, int positive, Action onPositive) {
        confirm(context, null, null, view, negative, positive, null, onPositive);
    }

    public static void showMessageTitleConfirm(Context context, String title, int negative, int positive, Action onPositive) {
        confirm(context, title, null, null, negative, positive, null, onPositive);
    }

    private static void confirm(Context context, String title, String message, View view, int negative, int positive,
                                Action onNegative, Action onPositive) {
        // Cancelable depends on onNegative only, so back stays possible when only onPositive is
        // set, and neither action runs then.
        show(getBuilder(context)
                .setTitle(title)
                .setMessage(message)
                .setView(view)
                .setCancelable(onNegative == null)
                .setNegativeButton(negative, (dialog, which) -> run(onNegative))
                .setPositiveButton(positive, (dialog, which) -> run(onPositive))
                .create());
    }

    private static void run(Action action) {
        if (action != null) {
            action.call();
        }
    }

    public static void showProgress(Context context) {
        showProgress(context, 0);
    }

    public static void showProgress(Context context, int message) {
        ProgressDialog dialog = new ProgressDialog(context);
        // 0 means no message, since no resource id is 0, and the dialog then shows only the
        // spinner.
        if (message != 0) {
            dialog.setMessage(context.getString(message));
        }
        // Not cancelable, so it stays until closeMessage, a new dialog or a toast closes it.
        dialog.setCancelable(false);
        show(dialog);
    }

    public static void showToast(Context context, int message, boolean longDuration) {
        showToast(context, context.getString(message), longDuration);
    }

    /** A toast tells how a wait ended: the progress shown for it closes. */
    public static void showToast(Context context, String message, boolean longDuration) {
        // A message dialog in current stays open; only a progress closes.
        if (current instanceof ProgressDialog) {
            closeMessage();
        }
        // The toast itself is never kept in current.
        Toast.makeText(context, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
