/*
 * Hosts the ringtone settings fragment and switches the background service on or off through
 * performAction. If the service is running and no restart is pending, it is stopped. Otherwise,
 * once the app may write system settings, the service is started with the saved night-mode flag; a
 * pending restart also shows the night-mode note before the flag is cleared. A granted phone-state
 * permission retries performAction, and the ad banner, shown only to non-premium users, shifts the
 * layout when an ad loads.
 */
package com.calterix.ringtonemanagerlite.preferences_activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.FrameLayout;


import app.ui.AdStateListener;
import app.ui.BaseActivity;
import app.ui.fragment.RingtoneSettingsFragment;
import app.util.DeviceUtils;

import com.calterix.ringtonemanagerlite.R;
import com.calterix.ringtonemanagerlite.services.RVRingtoneManagerLiteService;

public class RingtoneSettings extends BaseActivity implements AdStateListener {

    /**
     * When true, performAction starts the service even while it is running, passing the current
     * night-mode value again; the flag is reset after one such start.
     */
    public boolean restartPending = false;
    public FrameLayout adLayout;

    @Override
    public void performAction() {
        if (isServiceRunning(RVRingtoneManagerLiteService.class.getName()) && !restartPending) {
            stopService(new Intent(getApplicationContext(), RVRingtoneManagerLiteService.class));
        } else {
            if (canWriteSettings()) {
                Intent startServiceIntent = new Intent(getApplicationContext(), RVRingtoneManagerLiteService.class);
                startServiceIntent.putExtra("start_type", "set_night_mode");
                // Night mode falls back to false when the preference was never saved.
                startServiceIntent.putExtra("set_night_mode", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("rv_enable_night_mode", false));
                if (DeviceUtils.isForegroundServiceRequired()) {
                    startForegroundService(startServiceIntent);
                } else {
                    startService(startServiceIntent);
                }
                if (restartPending) {
                    showNightModeDetails();
                }
                restartPending = false;
            } else {
                // Without the permission nothing starts, and restartPending keeps its value for
                // the next call.
                requestWriteSettings();
            }
        }
    }

    public void showNightModeDetails() {
        boolean nightMode = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("rv_enable_night_mode", false);
        if (nightMode) {
            showSnackbar(R.string.night_mode_details);
        }
    }


    @Override
    public void onAdStatus(boolean isLoaded) {
        if (isLoaded) {
            // When an ad has loaded, the fragment container is offset by the admob_padding
            // dimension; with no ad, the offset is 0.
            setViewOffset((getResources().getDimensionPixelSize(R.dimen.admob_padding)), adLayout, false);
        } else {
            setViewOffset(0, adLayout, false);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference_layout);
        setupToolbar(0, getString(R.string.preferences_ringtone_Settings), true, false);
        adLayout = findViewById(R.id.RV_FrameLayout);
        setSnackbarContainer(findViewById(R.id.RV_CoordinatorLayout));

        getFragmentManager().beginTransaction().replace(R.id.RV_FrameLayout,
                new RingtoneSettingsFragment()).commit();

        // Premium comes from the launching intent and is false if the extra is absent; the banner
        // is enabled only when it is false.
        premium = getIntent().getBooleanExtra("com.calterix.ringtonemanagerlite.transition", false);
        adStateListener = this;
        registerNetworkReceiver();
        setBannerEnabled(!premium);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 5 is the phone state permission request.
        if (requestCode == 5 && grantResults.length > 0) {
            // An empty result, as when the request is cancelled, never reaches this point and is
            // ignored.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                performAction();
            } else {
                // A denial shows the rationale with the same code 5, so a later grant comes back
                // here and runs performAction.
                showPermissionRationale(BaseActivity.phonePermissions, R.string.phone_state_permission, 5);
            }
        }
    }
}
