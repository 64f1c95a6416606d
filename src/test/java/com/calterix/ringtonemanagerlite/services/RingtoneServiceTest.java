/*
 * Exercises RVRingtoneManagerLiteService end to end on Robolectric. Each test inserts
 * RingtoneEntity rows through the app database's ringtoneDao: id -1 for the default list, other
 * ids for contacts. It starts the service with a plain intent or the alarm intent, then sends
 * phone-state broadcasts. The checks read back each contact's custom ringtone, the system default
 * ringtone, the stored index and hour, and the ring volume. The time of day is set by swapping the
 * default TimeZone, and setUp and tearDown reset the device, the ring volume, the zone and the
 * static database between tests.
 */
package com.calterix.ringtonemanagerlite.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import app.data.dao.RingtoneEntity;
import app.media.SettingsStore;
import app.ui.BaseActivity;
import com.calterix.ringtonemanagerlite.R;
import testing.Device;

@RunWith(RobolectricTestRunner.class)
public class RingtoneServiceTest {

    private static final String ALICE = "+1 (555) 0100"; // contact 1
    private static final long HOUR = 3600000L;
    /**
     * Read when JUnit creates the test instance, before any atHour call, so tearDown can put the
     * real zone back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private AudioManager audio;

    @Before
    public void setUp() {
        app = Device.ready();
        audio = app.getSystemService(AudioManager.class);
        // Ring volume starts at 5 in every test; the checks made after a call ends expect it back
        // at 5.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        Device.closeDatabase();
    }

    /** Makes the time of day, as Calendar reads it, half past the given hour. */
    private static void atHour(int hour) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Minutes to add to UTC's time of day to land on hh:30, kept in 0..1439. For example, UTC
        // 14:10 (850) and hour 10 give (630 - 850) mod 1440 = 1220.
        int minutes = ((hour * 60 + 30 - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE)) % 1440 + 1440) % 1440;
        // Offsets over 12 hours are taken the other way, so 1220 becomes -220 minutes (UTC-3:40,
        // reading 10:30); seconds are left as they are.
        TimeZone.setDefault(new SimpleTimeZone((minutes > 720 ? minutes - 1440 : minutes) * 60000, "test"));
    }

    private RingtoneEntity row(int id, int schedule, int index, String tones) {
        RingtoneEntity e = new RingtoneEntity();
        e.id = id;
        e.scheduleType = schedule;
        e.index = index;
        e.ringtones = tones;
        e.allowed = 1;
        return e;
    }

    private void save(RingtoneEntity... rows) {
        for (RingtoneEntity e : rows)
            ((MyApplication) app).getDatabase().ringtoneDao().insert(e);
    }

    private RingtoneEntity stored(int id) {
        return ((MyApplication) app).getDatabase().ringtoneDao().findById(String.valueOf(id));
    }

    private RVRingtoneManagerLiteService start(Intent intent) {
        // Creates the service and delivers intent to onStartCommand with flags 0 and start id 1;
        // each call builds a new service instance.
        return Robolectric.buildService(RVRingtoneManagerLiteService.class, intent).create().startCommand(0, 1).get();
    }

    private Intent alarm() {
        return new Intent(app, RVRingtoneManagerLiteService.class).putExtra("rv_alarm_key", 2);
    }

    private void call(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        // The number extra is left out when null, as for an off-hook or for the idle that ends a
        // call.
        if (number != null)
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String contactTone(int id) {
        Cursor c = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.CUSTOM_RINGTONE}, "_id = ?", new String[]{String.valueOf(id)}, null);
        c.moveToFirst();
        String tone = c.getString(0);
        c.close();
        return tone;
    }

    private static String media(int id) {
        return "content://media/external/audio/media/" + id;
    }

    private String defaultTone() {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        return uri == null ? null : uri.toString();
    }

    private int ringVolume() {
        return audio.getStreamVolume(AudioManager.STREAM_RING);
    }

    @Test
    public void callFromContactAdvancesItsListAndSetsItsVolumeUntilIdle() {
        RingtoneEntity alice = row(1, 1, 0, "[3,4]");
        alice.volumeEnabled = 1;
        alice.volume = 2;
        save(alice, row(-1, 1, 0, "[1,2]"));
        start(new Intent(app, RVRingtoneManagerLiteService.class));

        call(TelephonyManager.EXTRA_STATE_RINGING, ALICE);
        // A call steps the contact's index before applying it: index 0 of [3,4] becomes 1, so the
        // contact gets media 4 while the default row stays at 0.
        assertEquals(media(4), contactTone(1));
        assertEquals(1, stored(1).index);
        assertEquals(0, stored(-1).index);
        // The contact's volume of 2 holds only while the call lasts; idle restores the 5 set in
        // setUp.
        assertEquals(2, ringVolume());

        call(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(5, ringVolume());
    }

    @Test
    public void otherCallsAdvanceTheDefaultList() {
        save(row(2, 2, 0, "[3,4]"), row(-1, 1, 1, "[1,2]"));
        start(new Intent(app, RVRingtoneManagerLiteService.class));

        // unknown caller; the default list is at its end and starts over
        call(TelephonyManager.EXTRA_STATE_RINGING, "555 0199");
        // The default row was at index 1 of [1,2]; stepping wraps it to 0, giving media 1.
        assertEquals(media(1), defaultTone());
        call(TelephonyManager.EXTRA_STATE_IDLE, null);

        // Ben's list changes every N hours, so his call advances the default one
        call(TelephonyManager.EXTRA_STATE_RINGING, "+1 555 0101");
        // The default steps again, to index 1 (media 2), while contact 2's own schedule-2 row and
        // ringtone stay untouched.
        assertEquals(media(2), defaultTone());
        assertEquals(0, stored(2).index);
        assertNull(contactTone(2));
    }

    @Test
    public void eachCallRotatesOnceAndItsEndRestoresTheVolumeBeforeIt() {
        RingtoneEntity def = row(-1, 1, 0, "[1,2,3]");
        def.volumeEnabled = 1;
        def.volume = 2;
        save(row(1, 1, 0, "[3,4]"), def);
        start(new Intent(app, RVRingtoneManagerLiteService.class));

        // an outgoing call leaves the ring volume alone
        call(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        call(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(5, ringVolume());

        // newer systems ring without the number first, then with it
        call(TelephonyManager.EXTRA_STATE_RINGING, null);
        // The default row's volume applies as soon as ringing starts, before any number is known.
        assertEquals(2, ringVolume());
        call(TelephonyManager.EXTRA_STATE_RINGING, "555 0199");
        call(TelephonyManager.EXTRA_STATE_IDLE, null);
        // The number arrived, so the default stepped once, from index 0 to 1 (media 2), and not
        // again at idle.
        assertEquals(media(2), defaultTone());
        assertEquals(5, ringVolume());

        call(TelephonyManager.EXTRA_STATE_RINGING, null);
        call(TelephonyManager.EXTRA_STATE_RINGING, ALICE);
        call(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(media(4), contactTone(1));
        // A known contact's call rotates only that contact; the earlier numberless ring did not
        // step the default, which stays at media 2.
        assertEquals(media(2), defaultTone());

        // no number follows
        call(TelephonyManager.EXTRA_STATE_RINGING, null);
        call(TelephonyManager.EXTRA_STATE_IDLE, null);
        // With no number ever sent, the rotation happens at idle, and the default steps from index
        // 1 to 2, giving media 3.
        assertEquals(media(3), defaultTone());
    }

    @Test
    public void nightModeSetsVolumeOnlyFrom20To8() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("rv_enable_night_mode", true).commit();
        RingtoneEntity alice = row(1, 0, 0, "[3]");
        alice.volumeEnabled = 1;
        alice.volume = 1;
        save(alice);
        start(new Intent(app, RVRingtoneManagerLiteService.class));

        // Each call is at half past the hour: 19:30 and 9:30 keep volume 5, while 20:30 and 8:30
        // take the contact's 1, so the 8 o'clock hour still counts as night.
        int[] hours = {19, 20, 8, 9};
        int[] volumes = {5, 1, 1, 5};
        for (int i = 0; i < hours.length; i++) {
            atHour(hours[i]);
            audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
            call(TelephonyManager.EXTRA_STATE_RINGING, ALICE);
            assertEquals("hour " + hours[i], volumes[i], ringVolume());
            call(TelephonyManager.EXTRA_STATE_IDLE, null);
        }
    }

    @Test
    public void hourlyAlarmChangesEntriesAtTheirHourAndSetsTheNext() {
        atHour(10);
        RingtoneEntity alice = row(1, 2, 0, "[3,4,5]");
        alice.hour = 10;
        alice.frequency = 3;
        RingtoneEntity def = row(-1, 2, 1, "[1,2]");
        def.hour = 10;
        def.frequency = 1;
        RingtoneEntity later = row(3, 2, 0, "[3,4]");
        later.hour = 11;
        later.frequency = 1;
        save(alice, def, later);

        // At 10:30 only the rows whose hour is 10 change. The contact steps to index 1 of [3,4,5]
        // (media 4) and its hour becomes 10 + 3 = 13. The default wraps from index 1 to 0, and the
        // hour-11 row keeps index 0 and sets no ringtone.
        start(alarm());
        assertEquals(media(4), contactTone(1));
        assertEquals(1, stored(1).index);
        assertEquals(13, stored(1).hour);
        assertEquals(media(1), defaultTone());
        assertEquals(0, stored(3).index);
        assertNull(contactTone(3));
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }

    @Test
    public void alarmAfterHoursAwayStepsByComputeRotationIndex() {
        atHour(10);
        RingtoneEntity alice = row(1, 2, 0, "[1,2,3,4]");
        alice.hour = 11;
        alice.frequency = 2;
        save(alice);
        SettingsStore.setRingtoneTimestamp(app, System.currentTimeMillis() - 5 * HOUR);

        // With frequency 2 and five hours away, the index moves by 2, from 0 to 2 (media 3). The
        // next hour is counted from now, 10 + 2 = 12, not from the row's 11.
        start(alarm());
        assertEquals(2, stored(1).index);
        assertEquals(media(3), contactTone(1));
        assertEquals(12, stored(1).hour);
    }

    @Test
    public void alarmBeforeMarshmallowFirstFiresAnHourFromNow() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so it is restored in finally; otherwise later tests would run
        // as API 22.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            ShadowSystemClock.advanceBy(Duration.ofHours(2));
            start(new Intent(app, RVRingtoneManagerLiteService.class));
            ShadowAlarmManager.ScheduledAlarm next = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
            // The trigger is on the elapsed-realtime clock, one hour past that clock's current
            // reading after the two-hour advance.
            assertEquals(SystemClock.elapsedRealtime() + HOUR, next.getTriggerAtMs());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void everyDayEntriesAdvanceAtMidnightOrAfterADay() {
        save(row(1, 3, 1, "[3,4]"), row(-1, 3, 0, "[1,2]"));
        atHour(0);
        start(alarm());
        // At 00:30 both schedule-3 rows step once: the contact wraps from index 1 to 0 (media 3),
        // and the default goes from 0 to 1 (media 2).
        assertEquals(media(3), contactTone(1));
        assertEquals(media(2), defaultTone());

        atHour(12);
        start(alarm());
        assertEquals(media(3), contactTone(1));

        SettingsStore.setRingtoneTimestamp(app, System.currentTimeMillis() - 25 * HOUR);
        start(alarm());
        // A timestamp 25 hours back makes both rows step again: the contact to media 4, the
        // default wrapping to media 1.
        assertEquals(media(4), contactTone(1));
        assertEquals(media(1), defaultTone());
    }

    @Test
    public void computeRotationIndexWraps() {
        // A bare instance with no create call, so the method runs without any service setup; the
        // last case wraps back to 0.
        RVRingtoneManagerLiteService service = new RVRingtoneManagerLiteService();
        assertEquals(1, service.computeRotationIndex(3, 6, 0, 10));
        assertEquals(2, service.computeRotationIndex(8, 4, 3, 5));
        assertEquals(0, service.computeRotationIndex(4, 2, 3, 5));
    }

    @Test
    public void runsInTheForegroundAndStopsOnRequestOrPreference() throws Exception {
        BaseActivity.updateRingtoneService(app);
        // Robolectric does not run started services itself, so the start intent
        // updateRingtoneService sent is taken from the shadow application and delivered to a built
        // service.
        ServiceController<RVRingtoneManagerLiteService> running = Robolectric.buildService(RVRingtoneManagerLiteService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Notification n = shadowOf(running.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.advance_ringtone), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, shadowOf(running.get()).getLastForegroundNotificationId());

        assertEquals(app.getString(R.string.stop), n.actions[0].title.toString());
        n.actions[0].actionIntent.send();
        // Sending the notification's first action records another service start; delivering it as
        // start id 2 is what makes the service stop itself.
        running.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(running.get()).isStoppedBySelf());
        assertEquals(app.getString(R.string.advance_ringtone_stopped), ShadowToast.getTextOfLatestToast());
        running.destroy();
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("rv_disable_advance_ringtone", true).commit();
        // With the disable preference set, a fresh start stops itself at once.
        assertTrue(shadowOf(start(new Intent(app, RVRingtoneManagerLiteService.class))).isStoppedBySelf());
    }
}
