package app.ui;

import android.view.View;

public class RetryClickListener implements View.OnClickListener {

    final public PermissionDialogListener listener;

    public RetryClickListener(final PermissionDialogListener listener) {
        this.listener = listener;
    }

    /**
     * OVERLAY_REQUEST opens the write-settings screen. Other codes re-request the listed
     * permissions while the dialog stays open.
     */
    @Override
    public void onClick(final View view) {
        if (listener.requestCode == BaseActivity.OVERLAY_REQUEST)
            listener.activity.requestWriteSettings();
        else
            listener.activity.requestPermissionsCompat(listener.permissions, listener.requestCode);

    }
}
