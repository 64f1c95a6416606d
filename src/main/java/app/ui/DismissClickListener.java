/*
 * Negative-button handler for the permission rationale dialog; it closes the dialog held by the
 * given PermissionDialogListener.
 */
package app.ui;

import android.view.View;

public class DismissClickListener implements View.OnClickListener {

    final public PermissionDialogListener listener;

    public DismissClickListener(final PermissionDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(final View view) {
        listener.dialog.dismiss();
    }
}
