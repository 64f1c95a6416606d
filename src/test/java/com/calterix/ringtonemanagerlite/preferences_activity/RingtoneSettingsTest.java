/*
 * Drives the RingtoneSettings preference screen under Robolectric and checks what it asks of
 * RVRingtoneManagerLiteService. Each test builds the activity through open, which also readies the
 * device and sets app. running then fakes whether the service is listed as running, and toggle
 * taps a preference row and idles the main looper. The assertions read the start and stop intents
 * the shadow application recorded. running must follow open, since it reads app.
 */
package com.calterix.ringtonemanagerlite.preferences_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import com.calterix.ringtonemanagerlite.R;
import com.calterix.ringtonemanagerlite.services.RVRingtoneManagerLiteService;
import testing.Device;

@RunWith(RobolectricTestRunner.class)
public class RingtoneSettingsTest {

    private Application app;

    private RingtoneSettings open() {
        app = Device.ready();
        return Robolectric.buildActivity(RingtoneSettings.class).setup().get();
    }

    private void toggle(RingtoneSettings activity, String key) {
        // The fragment is looked up in the activity's R.id.RV_FrameLayout container, and its rows
        // sit in the ListView with the standard android.R.id.list id.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.RV_FrameLayout);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // The preference's order is used as its row position; performItemClick with a null view
        // goes through the list's item click listener as a tap on that row would.
        int position = fragment.getPreferenceScreen().findPreference(key).getOrder();
        list.performItemClick(null, position, 0);
        // Idling runs whatever the click posted, so the service calls are recorded before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void running(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, RVRingtoneManagerLiteService.class);
        // The shadow ActivityManager reports exactly this list as the running services: one entry
        // naming the service stands for running, an empty list for stopped.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(
                running ? Collections.singletonList(info) : Collections.<ActivityManager.RunningServiceInfo>emptyList());
    }

    private static String service(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void disableToggleStopsAndStartsTheService() {
        RingtoneSettings activity = open();
        running(true);
        toggle(activity, "rv_disable_advance_ringtone");
        assertEquals(RVRingtoneManagerLiteService.class.getName(), service(shadowOf(app).getNextStoppedService()));

        running(false);
        // The second toggle flips the preference back; with the service now listed as stopped, a
        // start is expected instead of a stop.
        toggle(activity, "rv_disable_advance_ringtone");
        assertEquals(RVRingtoneManagerLiteService.class.getName(), service(shadowOf(app).getNextStartedService()));
    }

    @Test
    public void nightModeRestartsTheServiceWithTheModeAndExplainsIt() {
        RingtoneSettings activity = open();
        running(true);
        toggle(activity, "rv_enable_night_mode");
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals("set_night_mode", restart.getStringExtra("start_type"));
        assertTrue(restart.getBooleanExtra("set_night_mode", false));
        TextView snackbar = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(app.getString(R.string.night_mode_details), snackbar.getText().toString());
    }

    @Test
    public void enablingWithoutPhoneStateAsksForItAndRetriesWhenGranted() {
        RingtoneSettings activity = open();
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        running(true);
        toggle(activity, "rv_disable_advance_ringtone");
        toggle(activity, "rv_disable_advance_ringtone");
        // After the two toggles the latest permission request must carry code 5, the same code the
        // test then answers with.
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Listed as stopped, so the granted result is expected to end in a start.
        running(false);
        activity.onRequestPermissionsResult(5, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(RVRingtoneManagerLiteService.class.getName(), service(shadowOf(app).getNextStartedService()));
    }
}
