/*
 * Wires the rationale dialog's buttons once it is shown, since its buttons can be fetched only
 * after show. The builder's null handlers are replaced: Disallow dismisses through
 * DismissClickListener, and Allow retries through RetryClickListener without the dialog closing on
 * its own.
 */
package app.ui;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class PermissionDialogListener implements DialogInterface.OnShowListener {

    final public BaseActivity activity;
    final public AlertDialog dialog;
    final public int requestCode;
    final public String[] permissions;

    public PermissionDialogListener(final BaseActivity activity, final AlertDialog dialog, int requestCode, String[] permissions) {
        this.activity = activity;
        this.dialog = dialog;
        this.requestCode = requestCode;
        this.permissions = permissions;
    }

    @Override
    public void onShow(final DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new DismissClickListener(this));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new RetryClickListener(this));

    }
}
