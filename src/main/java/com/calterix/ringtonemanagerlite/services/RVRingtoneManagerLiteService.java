/*
 * Runs as a foreground service that rotates ringtones through lists of audio IDs stored in
 * RingtoneEntity rows, keyed by contact ID, with "-1" as the default-ringtone entry.
 * phoneStateReceiver handles each incoming call: it sets the ring volume for the caller and
 * advances the caller's per-call list or the default one, using idle, unnumbered and savedVolume
 * to act once per call and restore the volume at IDLE. onStartCommand handles stop requests,
 * night-mode changes and the hourly alarm set by scheduleAlarm, running rotateSchedules for
 * hour-based entries and advanceDueRotations for daily ones. Each step moves an entry's index,
 * saves it, and writes the chosen ID either as the contact's custom ringtone or as the system
 * default. SettingsStore's ringtone timestamp records the last rotateSchedules run, and the hours
 * since it drive the catch-up step.
 */
package com.calterix.ringtonemanagerlite.services;

import androidx.core.app.NotificationCompat;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import app.data.dao.RingtoneEntity;
import app.util.DeviceUtils;
import app.media.MediaQuery;
import app.media.SettingsStore;

import com.calterix.ringtonemanagerlite.R;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

public class RVRingtoneManagerLiteService extends Service {

    /**
     * Set in onCreate; every entity read and write goes through its database, so those methods
     * need onCreate to have run.
     */
    public MyApplication app;
    public Handler handler;

    public AudioManager audioManager;
    /**
     * Cleared once a numbered RINGING broadcast is handled and set again at IDLE, so repeated
     * RINGING broadcasts for one call do not advance the ringtone twice.
     */
    public boolean idle = true;
    /**
     * True from a ringing broadcast without a number until a numbered one or IDLE.
     */
    public boolean unnumbered = false;

    /**
     * Keeps scheduleAlarm from arming twice; an alarm run clears it so the end of onStartCommand
     * arms the next hour.
     */
    public boolean alarmScheduled = false;
    /**
     * The ring volume to put back at IDLE: the stream's maximum after onCreate, then the current
     * volume taken as each call starts, or 10 with no AudioManager.
     */
    public int savedVolume = 10;

    /**
     * Read from the "rv_enable_night_mode" preference on create and on every start, unless a start
     * intent overrides it; when true, volume changes happen only from 20:00 to 08:59.
     */
    public boolean nightMode = false;
    public boolean receiverEnabled = false;

    /**
     * Created on the first foreground notification and reused after that.
     */
    public NotificationChannel channel;

    // Steps the rotation index forward, wrapping past the end of the list.
    public final int computeRotationIndex(int timeLeft, int frequency, int ringtoneIndex, int ringtonesLength) {

        // If fewer hours have passed than the frequency, the step is 1, otherwise it is the
        // frequency: timeLeft 3 with frequency 6 gives 3 / 6 = 0, so step 1. A frequency of 0
        // makes this division throw ArithmeticException, which the caller's catch logs.
        if (timeLeft / frequency == 0)
            frequency = 1;

        int temp = ringtoneIndex + frequency;

        // The result always lies in 0..ringtonesLength-1. With length 5: 3 + 4 = 7, then 7 - 5 =
        // 2. 3 + 2 = 5, which is not below 5, so 0. 4 + 10 = 14, then 14 - 5 = 9, and 9 % 5 = 4.
        if (temp > ringtonesLength) {
            temp = temp - ringtonesLength;

            temp = temp % ringtonesLength;
        } else
            temp = temp < ringtonesLength ? temp : 0;

        return temp;
    }

    /**
     * Queries the phone filter URI with the normalized number, then with the number as given, and
     * returns the first row's ID from the first projection column as a string. If neither query
     * matches it returns "-1", which sends an unknown caller to the default entry.
     */
    public final String findContactId(String number) {
        Uri contentRefURI = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(DeviceUtils.normalizeNumber(number)));
        Cursor c = getContentResolver().query(contentRefURI, MediaQuery.CONTACT_ID_NAME_PROJECTION, null, null, null);

        if (c != null && c.moveToFirst()) {
            int contactId = c.getInt(c.getColumnIndex(MediaQuery.CONTACT_ID_NAME_PROJECTION[0]));
            c.close();

            return String.valueOf(contactId);
        } else {
            if (c != null && !c.isClosed())
                c.close();
        }

        // Second attempt with the raw number, for when the normalized form matches nothing.
        contentRefURI = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(number));
        c = getContentResolver().query(contentRefURI, MediaQuery.CONTACT_ID_NAME_PROJECTION, null, null, null);

        if (c != null && c.moveToFirst()) {
            int contactId = c.getInt(c.getColumnIndex(MediaQuery.CONTACT_ID_NAME_PROJECTION[0]));
            c.close();

            return String.valueOf(contactId);
        } else {
            if (c != null && !c.isClosed())
                c.close();
        }

        return "-1";
    }

    public final void showForegroundNotification() {
        // Only API 26 and later post the notification; on older releases the service runs without
        // startForeground.
        if (DeviceUtils.isOreoOrLater()) {

            Intent intent = new Intent("com.calterix.ringtonemanagerlite.RingtoneManager");

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this request code, so the
            // tap always carries the current intent.
            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT);

            // Its Stop action sends the stop request that onStartCommand handles.
            Intent stopIntent = new Intent(getApplicationContext(), RVRingtoneManagerLiteService.class);
            stopIntent.putExtra("rv_stop", "stop");

            // The builder reads channel.getId(), so the channel has to exist first.
            if(channel == null)
                createNotificationChannel();

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel.getId())
                    .setContentIntent(pi)
                    .setSmallIcon(R.drawable.ic_advance_ringtone)
                    .setContentTitle(getString(R.string.advance_ringtone))
                    .setContentText(getString(R.string.running))
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .addAction(0, getString(R.string.stop), PendingIntent.getService(getApplicationContext(), 1, stopIntent, 0));

            Notification notification = builder.build();

            // The fixed ID 3 makes every call from onCreate and onStartCommand update one
            // notification instead of adding another.
            startForeground(3, notification);
        }
    }

    /**
     * Handles allowed type-2 entries. When the current hour equals the stored hour the entry steps
     * by one; otherwise, if more than one hour has passed since the last run, it steps by
     * computeRotationIndex. In both branches the stored hour is first moved to
     * DeviceUtils.computeNextSchedule(frequency) and saved. It is synchronized with the other
     * rotation methods, so call handling and alarm runs do not interleave their index updates.
     */
    public final synchronized void rotateSchedules(int timeLeft) {
        List<RingtoneEntity> ringtoneTimedEntities = app.getDatabase().ringtoneDao().getAll();

        for(RingtoneEntity ringtoneEntity : ringtoneTimedEntities) {
            int scheduleType = ringtoneEntity.getScheduleType();

            if(ringtoneEntity.getAllowed() > 0) {
                if (scheduleType == 2) {
                    int hour = ringtoneEntity.getHour();

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());

                    if (hour == calendar.get(Calendar.HOUR_OF_DAY)) {
                        int frequency = ringtoneEntity.getFrequency();

                        // The frequency is written back unchanged; only the hour moves.
                        ringtoneEntity.setFrequency(frequency);
                        ringtoneEntity.setHour(DeviceUtils.computeNextSchedule(frequency));
                        app.getDatabase().ringtoneDao().update(ringtoneEntity);

                        // The entry's ID is also the contact ID given to setRingtoneUri; "-1"
                        // means the system default ringtone.
                        String[] selectionArgs = new String[]{String.valueOf(ringtoneEntity.getId())};

                        try {
                            String ringtones = ringtoneEntity.getRingtones();
                            JSONArray jsonArray = new JSONArray(ringtones);
                            // Steps by one and wraps: with 3 IDs, index 2 becomes 3, which is not
                            // below 3, so index 0 is used.
                            int temp = ringtoneEntity.getIndex();

                            temp += 1;

                            if (temp < jsonArray.length()) {
                                ringtoneEntity.setIndex(temp);
                                app.getDatabase().ringtoneDao().update(ringtoneEntity);

                                if (!selectionArgs[0].equals("-1")) {
                                    setRingtoneUri(selectionArgs, String.valueOf(jsonArray.getLong(temp)));
                                } else {
                                    Uri ringtoneUri = Uri.withAppendedPath(MediaQuery.AUDIO_URI, String.valueOf(jsonArray.getLong(temp)));

                                    if (ringtoneUri != null) {
                                        RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE,
                                                ringtoneUri);
                                    }
                                }
                            } else {
                                ringtoneEntity.setIndex(0);
                                app.getDatabase().ringtoneDao().update(ringtoneEntity);

                                if (!selectionArgs[0].equals("-1")) {
                                    setRingtoneUri(selectionArgs, String.valueOf(jsonArray.getLong(0)));
                                } else {
                                    Uri ringtoneUri = Uri.withAppendedPath(MediaQuery.AUDIO_URI, String.valueOf(jsonArray.getLong(0)));

                                    if (ringtoneUri != null) {
                                        RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE,
                                                ringtoneUri);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else if (timeLeft > 1) {
                        String[] selectionArgs = new String[]{String.valueOf(ringtoneEntity.getId())};

                        int frequency = ringtoneEntity.getFrequency();

                        ringtoneEntity.setFrequency(frequency);
                        ringtoneEntity.setHour(DeviceUtils.computeNextSchedule(frequency));
                        app.getDatabase().ringtoneDao().update(ringtoneEntity);

                        try {
                            String ringtones = ringtoneEntity.getRingtones();
                            JSONArray jsonArray = new JSONArray(ringtones);
                            int temp = computeRotationIndex(timeLeft, ringtoneEntity.getFrequency(), ringtoneEntity.getIndex(),
                                    jsonArray.length());
                            ringtoneEntity.setIndex(temp);
                            app.getDatabase().ringtoneDao().update(ringtoneEntity);

                            if (!selectionArgs[0].equals("-1")) {
                                setRingtoneUri(selectionArgs, String.valueOf(jsonArray.getLong(temp)));
                            } else {
                                Uri ringtoneUri = Uri.withAppendedPath(MediaQuery.AUDIO_URI, String.valueOf(jsonArray.getLong(temp)));

                                if (ringtoneUri != null) {
                                    RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE,
                                            ringtoneUri);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Written even when no entry changed, so the next timeLeft counts from this run.
        SettingsStore.setRingtoneTimestamp(getApplicationContext(), System.currentTimeMillis());
    }

    /**
     * Advances one step, wrapping to 0, and saves the index. It then sets the system default when
     * contactId is "-1", or that contact's ringtone otherwise. Failures are only logged.
     */
    public final void advanceRingtone(String contactId, RingtoneEntity ringtoneEntity) {
        try {
            String[] selectionArgs = new String[]{contactId};

            String ringtones = ringtoneEntity.getRingtones();
            JSONArray jsonArray = new JSONArray(ringtones);
            // With an empty array the else branch saves index 0, then getLong(0) throws; the catch
            // logs it and the ringtone stays as it was.
            int temp = ringtoneEntity.getIndex();

            temp += 1;

            if (temp < jsonArray.length()) {
                ringtoneEntity.setIndex(temp);
                app.getDatabase().ringtoneDao().update(ringtoneEntity);

                if (!contactId.equals("-1"))
                    setRingtoneUri(selectionArgs, String.valueOf(jsonArray.getLong(temp)));
                else {
                    // The default path builds its URI from MediaQuery.AUDIO_URI, while contact
                    // entries go through setRingtoneUri and the external audio URI.
                    Uri ringtoneUri = Uri.withAppendedPath(MediaQuery.AUDIO_URI, String.valueOf(jsonArray.getLong(temp)));

                    if (ringtoneUri != null) {
                        RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE,
                                ringtoneUri);
                    }
                }
            } else {
                ringtoneEntity.setIndex(0);
                app.getDatabase().ringtoneDao().update(ringtoneEntity);

                if (!contactId.equals("-1"))
                    setRingtoneUri(selectionArgs, String.valueOf(jsonArray.getLong(0)));
                else {
                    Uri ringtoneUri = Uri.withAppendedPath(MediaQuery.AUDIO_URI, String.valueOf(jsonArray.getLong(0)));

                    if (ringtoneUri != null) {
                        RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE,
                                ringtoneUri);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a URI under the external audio collection from the audio ID and writes it as
     * CUSTOM_RINGTONE on rows of MediaQuery.CONTACTS_URI whose _ID equals selectionArgs[0].
     * selectionArgs needs exactly one value for the single "?"; an ID with no row updates nothing.
     */
    public final void setRingtoneUri(String[] selectionArgs, final String ringtoneId) {
        final Uri newRingtoneUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ringtoneId);

        ContentValues contactContentValues = new ContentValues();
        contactContentValues.put(ContactsContract.CommonDataKinds.Phone.CUSTOM_RINGTONE, newRingtoneUri.toString());

        getApplicationContext().getContentResolver().update(MediaQuery.CONTACTS_URI, contactContentValues,
                ContactsContract.CommonDataKinds.Phone._ID + " = ?", selectionArgs);
    }

    /**
     * Registers the minimum-importance channel the foreground notification posts to. If no
     * NotificationManager is returned, channel stays null.
     */
    @TargetApi(26)
    public final void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            channel = new NotificationChannel("rv_advance_ringtone_system", "Advance Ringtone System",
                    NotificationManager.IMPORTANCE_MIN);
            channel.setDescription(getString(R.string.app_name));
            channel.enableVibration(true);
            // A vibration pattern begins with an off delay, so the single 0 ms entry has no on
            // segment.
            channel.setVibrationPattern(new long[]{ 0L });
            channel.enableLights(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            notificationManager.createNotificationChannel(channel);
        }
    }

    public final void applyVolumeFor(String contactId) {
        // The AudioManager is fetched here if it is still missing; adjustVolume changes nothing
        // without one.
        if (audioManager == null)
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if(nightMode) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());

            // For HOUR_OF_DAY the ">= 0" test always holds, so this means 20 to 23 or 0 to 8: hour
            // 21 adjusts, hour 12 does nothing. The IDLE restore goes through the same check.
            if (calendar.get(Calendar.HOUR_OF_DAY) >= 20 || (calendar.get(Calendar.HOUR_OF_DAY) >= 0 &&
                    calendar.get(Calendar.HOUR_OF_DAY) <= 8)) {
                adjustVolume(contactId);
            }
        }
        else {
            adjustVolume(contactId);
        }
    }

    /**
     * Arms one wakeup alarm an hour (3,600,000 ms of elapsed realtime) ahead that restarts this
     * service with rv_alarm_key 2. From API 23 it is an exact one-shot allowed in idle mode,
     * re-armed after each run; older releases repeat inexactly every hour. On API 26 and later it
     * goes through getForegroundService, which the call to showForegroundNotification at the top
     * of onStartCommand answers.
     */
    public final void scheduleAlarm() {
        if (!alarmScheduled) {
            try {
                Intent intent = new Intent(getApplicationContext(), RVRingtoneManagerLiteService.class);
                intent.setPackage(getPackageName());
                intent.putExtra("rv_alarm_key", 2);

                PendingIntent maintainIntent = DeviceUtils.isOreoOrLater() ? PendingIntent.getForegroundService(getApplicationContext(), 0,
                        intent, 0) : PendingIntent.getService(getApplicationContext(), 0, intent, 0);

                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                if (alarmManager != null) {
                    try {
                        // Removes any alarm set with the same PendingIntent before the new one is
                        // set.
                        alarmManager.cancel(maintainIntent);
                    }
                    catch (Exception e) {
                    }

                    if(DeviceUtils.isMarshmallowOrLater()) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                SystemClock.elapsedRealtime() + (1000 * 60 * 60), maintainIntent);
                    }
                    else {
                        // Hourly repeat, first an hour from now.
                        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                SystemClock.elapsedRealtime() + (1000 * 60 * 60), 1000 * 60 * 60, maintainIntent);
                    }
                }

                alarmScheduled = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null contactId restores savedVolume. For an entry with volume enabled, silent means silent
     * ringer mode and volume 0. Otherwise a stored volume of 0 or more is applied, and a negative one
     * leaves the volume as it is.
     */
    public final void adjustVolume(String contactId) {
        if(audioManager != null) {
            if(contactId == null)
                audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume,
                        AudioManager.FLAG_PLAY_SOUND);
            else {
                // A contactId of "-1" reads the default entry, which is how a ringing broadcast
                // without a number gets the default entry's volume.
                RingtoneEntity ringtoneEntity = app.getDatabase().ringtoneDao().findById(contactId);

                if(ringtoneEntity != null) {
                    if(ringtoneEntity.getVolumeEnabled() > 0) {
                        if(ringtoneEntity.getSilent() > 0) {
                            // The IDLE restore only sets the stream volume back to savedVolume; it
                            // does not set the ringer mode.
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                            audioManager.setStreamVolume(AudioManager.STREAM_RING, 0,
                                    AudioManager.FLAG_PLAY_SOUND);
                        }
                        else {
                            if(ringtoneEntity.getVolume() >= 0) {
                                audioManager.setStreamVolume(AudioManager.STREAM_RING,
                                        ringtoneEntity.getVolume(), AudioManager.FLAG_PLAY_SOUND);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Advances the "-1" entry only when it is allowed and its schedule type is 1 (per call);
     * otherwise the system default is left unchanged. Database or other exceptions are only
     * logged.
     */
    public final void advanceDefaultRingtone() {
        try {
            RingtoneEntity ringtoneEntity = app.getDatabase().ringtoneDao().findById("-1");

            if(ringtoneEntity != null) {
                boolean allowed = ringtoneEntity.getAllowed() > 0;
                int scheduleType = ringtoneEntity.getScheduleType();

                if(allowed) {
                    if(scheduleType == 1)
                        advanceRingtone("-1", ringtoneEntity);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An allowed type-1 entry for this contact advances its own list. Every other case, including
     * a null contactId or an unknown caller, advances the default entry.
     */
    public final synchronized void applyRingtone(String contactId) {
        if (contactId != null) {
            RingtoneEntity ringtoneEntity = app.getDatabase().ringtoneDao().findById(contactId);

            if(ringtoneEntity != null) {
                boolean allowed = ringtoneEntity.getAllowed() > 0;
                int scheduleType = ringtoneEntity.getScheduleType();

                if(allowed) {
                    if(scheduleType == 1)
                        advanceRingtone(contactId, ringtoneEntity);
                    else {
                        // Contact entries of other types are rotated by the alarm methods, so the
                        // call advances the default entry instead.
                        advanceDefaultRingtone();
                    }
                }
                else {
                    advanceDefaultRingtone();
                }
            }
            else {
                advanceDefaultRingtone();
            }
        }
        else {
            advanceDefaultRingtone();
        }
    }

    /**
     * Steps each allowed type-3 entry by one, wrapping to 0, and applies the new ID.
     * onStartCommand calls it on an alarm run during hour 0 or whenever 24 or more hours have
     * passed. It moves one step however many days were missed: a 72-hour gap still gives one step.
     */
    public final synchronized void advanceDueRotations() {
        List<RingtoneEntity> ringtones = app.getDatabase().ringtoneDao().getAll();

        for(RingtoneEntity ringtoneEntity : ringtones) {
            int scheduleType = ringtoneEntity.getScheduleType();
            boolean allowed = ringtoneEntity.getAllowed() > 0;

            if(scheduleType == 3 && allowed) {
                String[] selectionArgs = new String[]{String.valueOf(ringtoneEntity.getId())};

                try {
                    String ringtonesJson = ringtoneEntity.getRingtones();
                    JSONArray jsonArray = new JSONArray(ringtonesJson);

                    int temp = ringtoneEntity.getIndex();
                    temp++;

                    if (temp < jsonArray.length()) {
                        ringtoneEntity.setIndex(temp);
                        app.getDatabase().ringtoneDao().update(ringtoneEntity);

                        if (!selectionArgs[0].equals("-1")) {
                            setRingtoneUri(selectionArgs, String.valueOf(jsonArray.getLong(temp)));
                        } else {
                            Uri ringtoneUri = Uri.withAppendedPath(MediaQuery.AUDIO_URI, String.valueOf(jsonArray.getLong(temp)));

                            if (ringtoneUri != null) {
                                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE,
                                        ringtoneUri);
                            }
                        }
                    } else {
                        ringtoneEntity.setIndex(0);
                        app.getDatabase().ringtoneDao().update(ringtoneEntity);

                        if (!selectionArgs[0].equals("-1")) {
                            setRingtoneUri(selectionArgs, String.valueOf(jsonArray.getLong(0)));
                        } else {
                            Uri ringtoneUri = Uri.withAppendedPath(MediaQuery.AUDIO_URI, String.valueOf(jsonArray.getLong(0)));

                            if (ringtoneUri != null) {
                                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE,
                                        ringtoneUri);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The lock is re-entrant, so the synchronized applyRingtone call inside it does not block.
     */
    public final synchronized void handleRingtoneChange(String contactId) {
        applyRingtone(contactId);
    }

    /**
     * Registered in onCreate together with power actions; those broadcasts have no EXTRA_STATE, so
     * the equals call throws and the catch only logs it.
     */
    public BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                try {
                    if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).
                            equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        // RINGING can arrive more than once per call, with or without the number.
                        String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

                        if (incomingNumber != null) {
                            // Only the first numbered ringing broadcast of a call acts. The
                            // current ring volume is kept in savedVolume so IDLE can restore it,
                            // unless a broadcast without a number already kept it.
                            if (idle) {
                                idle = false;
                                if (!unnumbered)
                                    savedVolume = audioManager != null ? audioManager.getStreamVolume(AudioManager.STREAM_RING) : 10;
                                unnumbered = false;
                                // An unknown number gives "-1", so volume and ringtone both come
                                // from the default entry.
                                String contactId = findContactId(incomingNumber);

                                applyVolumeFor(contactId);
                                handleRingtoneChange(contactId);
                            }
                        } else {
                            // A ringing broadcast without a number keeps the volume and applies
                            // the default entry's, but leaves idle set, so a later numbered
                            // broadcast is still handled. Without one, IDLE advances the default.
                            if (idle && !unnumbered) {
                                unnumbered = true;
                                savedVolume = audioManager != null ? audioManager.getStreamVolume(AudioManager.STREAM_RING) : 10;
                                applyVolumeFor("-1");
                            }
                        }
                    } else if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).
                            equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                        // After a ringing call, applyVolumeFor(null) restores savedVolume, subject
                        // to the night-mode hours.
                        if (unnumbered)
                            handleRingtoneChange("-1");
                        // Restores only after a handled call or an unnumbered ring: an outgoing
                        // call reaches IDLE with idle still true and leaves the volume alone.
                        if (!idle || unnumbered)
                            applyVolumeFor(null);
                        idle = true;
                        unnumbered = false;
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before any database access through app.
        app = (MyApplication) getApplication();
        handler = new Handler();

        showForegroundNotification();

        try {
            IntentFilter phoneStateIntentFilter = new IntentFilter();
            phoneStateIntentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            phoneStateIntentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            // Hidden PowerManager action, so it is spelled out
            phoneStateIntentFilter.addAction("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED");
            phoneStateIntentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            phoneStateIntentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);

            // Registration is inside the try, so a failure is logged and the service runs without
            // call handling.
            registerReceiver(phoneStateReceiver, phoneStateIntentFilter);
        } catch (Exception e){
            e.printStackTrace();
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Until a call records the current volume, the IDLE restore would use the stream's
        // maximum.
        if(audioManager != null)
            savedVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);

        nightMode = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("rv_enable_night_mode", false);

        if(!receiverEnabled) {
            receiverEnabled = true;

            ComponentName receiver = new ComponentName(getApplicationContext(), MyReceiver.class);
            PackageManager pm = getApplicationContext().getPackageManager();
            // Enables MyReceiver once per service instance; DONT_KILL_APP keeps the process
            // running through the change.
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }

        // -1 means the timestamp has never been set, so the first elapsed-hours count starts from
        // now.
        if(SettingsStore.getRingtoneTimestamp(getApplicationContext()) == -1) {
            SettingsStore.setRingtoneTimestamp(getApplicationContext(), System.currentTimeMillis());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopForeground(true);
        handler.removeCallbacksAndMessages(null);

        // A stopped service is not restarted by its hourly alarm; the next start arms it again.
        Intent alarmIntent = new Intent(getApplicationContext(), RVRingtoneManagerLiteService.class);
        alarmIntent.setPackage(getPackageName());
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Extras do not count when PendingIntents are matched, so this intent still matches the
        // one scheduleAlarm built with rv_alarm_key.
        if (alarmManager != null)
            alarmManager.cancel(DeviceUtils.isOreoOrLater() ? PendingIntent.getForegroundService(getApplicationContext(), 0,
                    alarmIntent, 0) : PendingIntent.getService(getApplicationContext(), 0, alarmIntent, 0));

        try {
            // Inside a try because the receiver may never have been registered if onCreate's
            // registration failed.
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start through getForegroundService on API 26 and later requires startForeground, so
        // the notification is posted before anything else.
        showForegroundNotification();

        nightMode = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("rv_enable_night_mode", false);

        // When the "rv_disable_advance_ringtone" preference is true the service stops without
        // handling the intent or arming the alarm.
        if(!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("rv_disable_advance_ringtone", false)) {
            // A sticky restart delivers a null intent; intent handling is skipped, but the alarm
            // is still armed below.
            if (intent != null) {
                try {
                    // The override lasts only until the next start, whose preference read at the
                    // top replaces it unless the extra is sent again.
                    if(intent.getStringExtra("start_type") != null && intent.getStringExtra("start_type").equals("set_night_mode"))
                        nightMode = intent.getBooleanExtra("set_night_mode", false);

                    String stop = intent.getStringExtra("rv_stop");

                    if (stop != null && stop.equals("stop")) {
                        Toast.makeText(getApplicationContext(), R.string.advance_ringtone_stopped, Toast.LENGTH_SHORT).show();

                        stopSelf();
                    }
                    else {
                        int timeForAlarm = intent.getIntExtra("rv_alarm_key", -1);

                        if(timeForAlarm == 2) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(System.currentTimeMillis());

                            // Hours since the last rotateSchedules run, rounded down: 7,500 s
                            // gives 7500 / 3600 = 2. Math.abs keeps a timestamp in the future from
                            // giving a negative count.
                            int timeLeft = (int) (Math.abs(SettingsStore.getRingtoneTimestamp(getApplicationContext()) -
                                    System.currentTimeMillis()) / 1000);
                            timeLeft /= 3600;

                            rotateSchedules(timeLeft);

                            // Daily rotation runs on the alarm during hour 0, or when a full day
                            // or more has passed, e.g. timeLeft 30 gives 30 / 24 = 1.
                            if(calendar.get(Calendar.HOUR_OF_DAY) == 0 || timeLeft / 24 > 0) {
                                advanceDueRotations();
                            }

                            // Cleared so the scheduleAlarm call below arms the next hour's alarm.
                            alarmScheduled = false;
                        }
                        else {
                            int timeLeft = (int) (Math.abs(SettingsStore.getRingtoneTimestamp(getApplicationContext())
                                    - System.currentTimeMillis()) / 1000);
                            timeLeft /= 3600;

                            // A start that is not an alarm catches up only after more than one
                            // hour: timeLeft 1 does nothing.
                            if (timeLeft > 1) {
                                rotateSchedules(timeLeft);

                                if(timeLeft / 24 > 0) {
                                    advanceDueRotations();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if(!alarmScheduled)
                scheduleAlarm();
        }
        else {
            stopSelf();
        }

        // START_STICKY brings the service back after it is killed, with a null intent.
        return START_STICKY;
    }
}
