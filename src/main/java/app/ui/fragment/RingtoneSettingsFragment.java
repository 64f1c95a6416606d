/*
 * Shows the ringtone service preferences from XML and listens for changes only between onResume
 * and onPause. Only two keys act: the night mode key marks the host screen for a restart and then
 * takes the same path as the service toggle. That path either asks for phone permissions or calls
 * performAction on the host.
 */
package app.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import app.ui.BaseActivity;

import com.calterix.ringtonemanagerlite.R;
import com.calterix.ringtonemanagerlite.preferences_activity.RingtoneSettings;

/**
 * The ringtone service's preferences. A change stops or starts the service through the screen's
 * performAction; a night mode change restarts it with the new mode.
 */
public class RingtoneSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.ringtone_settings);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // The host must be a RingtoneSettings screen, because the cast fails under any other
        // activity.
        RingtoneSettings activity = (RingtoneSettings) getActivity();
        // The night mode key falls through to the service check, and any other key returns. Phone
        // permissions are requested only when the service is wanted, which means the disable flag
        // reads false; disabling goes straight to performAction.
        if ("rv_enable_night_mode".equals(key))
            activity.restartPending = true;
        else if (!"rv_disable_advance_ringtone".equals(key))
            return;
        // The service sees calls through the phone state; request code 5 retries performAction.
        if (!preferences.getBoolean("rv_disable_advance_ringtone", false) && !activity.hasPermissions(BaseActivity.phonePermissions))
            activity.requestPermissionsCompat(BaseActivity.phonePermissions, 5);
        else
            activity.performAction();
    }
}
