/*
 * Checks that MyReceiver is enabled once RVRingtoneManagerLiteService has been created. A
 * BOOT_COMPLETED broadcast must then start the service while rv_disable_advance_ringtone is unset,
 * and stop it once that preference is true.
 */
package com.calterix.ringtonemanagerlite.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testing.Device;

@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {

    private void boot(Application app) {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts reach their receivers only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsOrStopsTheServiceAsThePreferenceSays() {
        Application app = Device.ready();
        Robolectric.buildService(RVRingtoneManagerLiteService.class).create();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, MyReceiver.class)));
        boot(app);
        assertEquals(RVRingtoneManagerLiteService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("rv_disable_advance_ringtone", true).commit();
        boot(app);
        // The first boot's start was already taken from the queue above, so null here means the
        // second boot started nothing.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(RVRingtoneManagerLiteService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
