/*
 * Checks which screen MainActivity starts: Intro on a first run, and RingtoneManager once
 * SettingsStore records allowed access, with each started intent resolved through the manifest.
 */
package com.calterix.ringtonemanagerlite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.media.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private String startedScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // With checking on, starting an intent that no manifest entry resolves makes the shadow
        // throw instead of recording it.
        shadowOf(app).checkActivities(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        // Resolving through the package manager turns the started intent into the manifest class
        // that handles it.
        ResolveInfo target = app.getPackageManager().resolveActivity(next, 0);
        return target.activityInfo.name;
    }

    @Test
    public void firstRunStartsIntroThroughTheManifest() {
        assertEquals(Intro.class.getName(), startedScreen());
    }

    @Test
    public void laterRunStartsRingtoneManager() {
        SettingsStore.setAllowAccess(RuntimeEnvironment.getApplication(), true);
        assertEquals(RingtoneManager.class.getName(), startedScreen());
    }
}
