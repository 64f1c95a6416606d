/*
 * Drives the Intro onboarding pager in Robolectric by clicking its Next, action, Why and Exit
 * views, then checking which page shows, which permissions were requested and which screen starts.
 * The pager moves past a permission page only once that page's permissions are held. The move
 * happens either on the next click or when a granted result is delivered. The last page hands off
 * to RingtoneManager and records allowed access in SettingsStore, but only when write-settings
 * access is present. Without that access it opens the system write-settings screen first and
 * decides again when that screen returns.
 */
package com.calterix.ringtonemanagerlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.media.SettingsStore;
import app.ui.BaseActivity;
import testing.Device;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Starts Intro through its intent action and runs it to the resumed state, so the views and
     * the pager are ready for clicks.
     */
    private Intro start() {
        return Robolectric.buildActivity(Intro.class, new Intent("com.calterix.ringtonemanagerlite.Intro")).setup().get();
    }

    private void click(Intro intro, int id) {
        intro.findViewById(id).performClick();
    }

    @Test
    public void permissionPagesAskAndStayUntilHeld() {
        Intro intro = start();
        click(intro, R.id.RV_Next);
        assertEquals(1, intro.viewPager.getCurrentItem());

        // storage page without its permissions: asks for them and stays
        click(intro, R.id.RV_FloatingActionButton);
        // The shadow keeps only the latest permission request, so each assertion sees the request
        // made by the click just before it.
        ShadowActivity.PermissionsRequest asked = shadowOf(intro).getLastRequestedPermission();
        assertArrayEquals(BaseActivity.storagePermissions, asked.requestedPermissions);
        assertEquals(1, intro.viewPager.getCurrentItem());
        // with them held, Next advances
        shadowOf(app).grantPermissions(BaseActivity.storagePermissions);
        click(intro, R.id.RV_Next);
        assertEquals(2, intro.viewPager.getCurrentItem());

        // microphone page: asks; the grant coming back advances
        click(intro, R.id.RV_Next);
        assertArrayEquals(BaseActivity.audioPermissions, shadowOf(intro).getLastRequestedPermission().requestedPermissions);
        assertEquals(2, intro.viewPager.getCurrentItem());
        shadowOf(app).grantPermissions(BaseActivity.audioPermissions);
        // Robolectric does not call back on its own, so the result is delivered by hand with the
        // request code Intro used. Granting first lets Intro's own permission check pass.
        intro.onRequestPermissionsResult(shadowOf(intro).getLastRequestedPermission().requestCode,
                BaseActivity.audioPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(3, intro.viewPager.getCurrentItem());

        // Why explains the page shown; Exit closes
        click(intro, R.id.RV_WhyPermission);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The dialog text is entry 3 of permission_text, the same index as the page shown, so the
        // array is read by page number.
        assertEquals(app.getResources().getStringArray(R.array.permission_text)[3], message.getText().toString());
        click(intro, R.id.RV_Exit);
        assertTrue(intro.isFinishing());
    }

    @Test
    public void lastPageWithWriteSettingsOpensRingtoneManager() {
        Device.ready();
        Intro intro = start();
        // Reaching page 5 in five clicks needs every permission page to pass at once, which relies
        // on the state Device.ready() sets up.
        for (int page = 0; page < 5; page++)
            click(intro, R.id.RV_Next);
        assertEquals(5, intro.viewPager.getCurrentItem());
        click(intro, R.id.RV_Next);
        assertEquals("com.calterix.ringtonemanagerlite.RingtoneManager", shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(SettingsStore.getAllowAccess(app));
    }

    @Test
    public void lastPageWithoutWriteSettingsAsksForTheSettingsScreen() {
        Device.ready();
        Device.denyWriteSettings(true);
        Intro intro = start();
        // Jumps straight to the last page, so no permission page is passed through.
        intro.viewPager.setCurrentItem(5);
        click(intro, R.id.RV_FloatingActionButton);
        // getNextStartedActivity removes the intent it returns, so the later null check sees only
        // what the result handler starts.
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        assertEquals("package:" + app.getPackageName(), asked.getDataString());

        // back without access: nothing opens; back with access: RingtoneManager opens
        shadowOf(intro).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(SettingsStore.getAllowAccess(app));
        Device.denyWriteSettings(false);
        // Access is restored before this result arrives, so the handler sees both RESULT_OK and
        // held access.
        shadowOf(intro).receiveResult(asked, Activity.RESULT_OK, null);
        assertEquals("com.calterix.ringtonemanagerlite.RingtoneManager", shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(SettingsStore.getAllowAccess(app));
    }
}
