package app.ui;

import android.view.View;

public class RetryClickListener implements View.OnClickListener {

    final public PermissionDialogListener listener;

    public RetryClickListener(final PermissionDialogListener listener) {
        this.listener = listener;
    }

    /**
     * The literal 4 matches OVERLAY_REQUEST and opens the write-settings screen. Other codes
     * re-request the listed permissions while the dialog stays open.
     */
    @Override
    public void onClick(final View view) {
        if (listener.requestCode == 4)
            listener.activity.requestWriteSettings();
        else
            listener.activity.requestPermissionsCompat(listener.permissions, listener.requestCode);

    }
}
