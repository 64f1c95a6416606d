/*
 * Covers recording from the app's list screen into the audio editor, and the editor's save and
 * assign paths. Each test instance builds a fresh MediaRecorderService, and recordDialog registers
 * its binder for bindService, so the list's record dialog drives that very object, whose recorder
 * is shadowed by MicrophoneShadow. Recording tests check the orientation lock, the editor intent
 * and temp file, the write-error snackbar and the permission requests. Editor tests open
 * AudioEditor as SongsAdapter does for a seeded song, then check the written file, its media store
 * row, the result code, and the round trip through the contact picker.
 */
package com.calterix.ringtonemanagerlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calterix.ringtonemanagerlite.services.MediaRecorderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import app.media.MediaQuery;
import app.storage.StorageUtils;

import stubs.phone.MicrophoneShadow;
import testing.Device;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MicrophoneShadow.class)
public class AudioEditorTest {

    /**
     * JUnit creates a new instance per test, so the device is readied and a new service is created
     * before every test method.
     */
    private final Application app = Device.ready();
    private final ServiceController<MediaRecorderService> recorder = Robolectric.buildService(MediaRecorderService.class).create();

    /** The record dialog of a list bound to the recorder; its first FAB tap starts recording. */
    private AlertDialog recordDialog(RingtoneManager list) {
        // Registered before the menu action so that the list's bindService call connects to this
        // controller's service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaRecorderService.class), recorder.get().onBind(null));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.RV_Menu_Record_Audio));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.RV_FloatingActionButton).performClick();
        // Idling runs the main-looper work the tap posted before the dialog is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** The recording under way gets no data, as one stopped at once. */
    private void noData() {
        ((MicrophoneShadow) Shadow.extract(recorder.get().mediaRecorder)).noData = true;
    }

    @Test
    public void recordingStopsIntoTheEditorWithAnExistingFile() {
        // RingtoneManager here is the app's list activity, not android.media.RingtoneManager.
        RingtoneManager list = Robolectric.buildActivity(RingtoneManager.class).setup().get();
        AlertDialog dialog = recordDialog(list);
        // the screen keeps its orientation while recording, and is free again after
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, list.getRequestedOrientation());
        // The second tap stops the recording and opens the editor.
        dialog.findViewById(R.id.RV_FloatingActionButton).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, list.getRequestedOrientation());
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(AudioEditor.class.getName(), editor.getComponent().getClassName());
        // Recordings open the editor with edit type 2, while openSong below passes 1 for a library
        // song.
        assertEquals(2, editor.getIntExtra("audio_edit_type", 0));
        String path = editor.getStringExtra("audiowave_song_path");
        // The recording lands in the hidden .temp folder under the storage root and must be
        // non-empty.
        assertTrue(path.startsWith(StorageUtils.rootDirectory + "/Ringtone Manager By Acme/.temp/"));
        assertTrue(new File(path).length() > 0);
        AudioEditor shown = Robolectric.buildActivity(AudioEditor.class, editor).setup().get();
        // The editor offers the recording's title, minus its ".amr" extension, as the name.
        assertEquals(editor.getStringExtra("audiowave_song_title").replace(".amr", ""), shown.nameField.getText().toString());
    }

    @Test
    public void failedRecordingsShowTheWriteErrorAndFreeTheRecorder() {
        RingtoneManager list = Robolectric.buildActivity(RingtoneManager.class).setup().get();
        File temp = new File(StorageUtils.rootDirectory + "/Ringtone Manager By Acme/.temp");
        // The folder is emptied first because File.delete fails on a non-empty directory.
        StorageUtils.clearTempDirectory();
        temp.delete();
        AlertDialog missingFolder = recordDialog(list);
        // With no folder there is no output path; the following stop tap only has to pass without
        // throwing.
        assertNull(recorder.get().getOutputPath());
        missingFolder.findViewById(R.id.RV_FloatingActionButton).performClick();

        // stopped at once
        temp.mkdirs();
        AlertDialog stoppedAtOnce = recordDialog(list);
        noData();
        stoppedAtOnce.findViewById(R.id.RV_FloatingActionButton).performClick();
        assertEquals(list.getString(R.string.error_audio_file_writing), snackbar(list));
        // A failed recording starts no editor.
        assertNull(shadowOf(app).getNextStartedActivity());

        // cancelled at once; the unbound service then ends
        AlertDialog cancelledAtOnce = recordDialog(list);
        noData();
        cancelledAtOnce.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // After the cancel the service is no longer bound, and destroying it only has to end
        // without throwing.
        recorder.destroy();
    }

    @Test
    public void recordingAsksForTheMicrophoneAndStorageAndAsksAgainUntilBothAreGranted() {
        // With both permissions denied, the menu action requests them instead of recording.
        shadowOf(app).denyPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RingtoneManager list = Robolectric.buildActivity(RingtoneManager.class).setup().get();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.RV_Menu_Record_Audio));
        String[] asked = shadowOf(list).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // One grant and one denial are reported, which brings up the rationale dialog rather than
        // the recorder.
        list.onRequestPermissionsResult(5, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.audio_record_permission), ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the rationale requests the same two permissions again, in the same order.
        assertArrayEquals(asked, shadowOf(list).getLastRequestedPermission().requestedPermissions);
    }

    private static final File ALARMS = new File(StorageUtils.rootDirectory + "/Ringtone Manager By Acme/alarms");

    /** The editor as SongsAdapter opens it for the seeded song "Harbor Lights", under the given title. */
    private AudioEditor openSong(String title) {
        // Looks up the seeded song's id and file path (columns 0 and 1), which become the extras
        // SongsAdapter passes.
        Cursor c = app.getContentResolver().query(MediaQuery.AUDIO_URI, new String[]{"_id", "_data"}, "title = ?", new String[]{"Harbor Lights"}, null);
        c.moveToFirst();
        Intent intent = new Intent(app, AudioEditor.class).putExtra("audiowave_song_id", c.getString(0))
                .putExtra("audiowave_song_title", title).putExtra("audiowave_song_path", c.getString(1)).putExtra("audio_edit_type", 1);
        c.close();
        return Robolectric.buildActivity(AudioEditor.class, intent).setup().get();
    }

    private String snackbar(Activity activity) {
        // a snackbar this test showed before first animates away
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // findViewById returns the first snackbar text in the hierarchy, so the wait above matters
        // while an earlier one is still shown.
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void songTitleWithADotIsOfferedWhole() {
        // A dot inside the title is not treated as an extension separator.
        assertEquals("Mr. Blue Sky", openSong("Mr. Blue Sky").nameField.getText().toString());
    }

    @Test
    public void songSavedAsAlarmLandsInAlarmsAndTheLibrary() {
        AudioEditor editor = openSong("Harbor Lights");
        // Choosing the alarm kind before Done routes the save into the alarms folder as
        // "<title>.amr".
        editor.findViewById(R.id.RV_Kind_Alarm).performClick();
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.RV_Menu_Done));
        File saved = new File(ALARMS, "Harbor Lights.amr");
        assertTrue(saved.length() > 0);
        Cursor c = editor.getContentResolver().query(MediaQuery.AUDIO_URI, new String[]{MediaStore.Audio.Media.IS_ALARM, "mime_type"},
                "_data = ?", new String[]{saved.getAbsolutePath()}, null);
        assertTrue(c.moveToFirst());
        // The new media store row is flagged IS_ALARM and typed audio/amr.
        assertEquals(1, c.getInt(0));
        assertEquals("audio/amr", c.getString(1));
        c.close();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }

    @Test
    public void emptyNameIsRefusedAndNothingWritten() {
        AudioEditor editor = openSong("Harbor Lights");
        // A whitespace-only name counts as empty, so Done is refused.
        editor.nameField.setText("  ");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.RV_Menu_Done));
        assertEquals(editor.getString(R.string.name_required), snackbar(editor));
        // Neither a file in the music folder nor a saved uri exists, and the result stays
        // cancelled.
        assertFalse(new File(StorageUtils.rootDirectory + "/Ringtone Manager By Acme/music/Harbor Lights.amr").exists());
        assertNull(editor.savedUri);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }

    @Test
    public void toneAssignedToAContactShowsTheName() throws Exception {
        AudioEditor editor = openSong("Harbor Lights");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.RV_Menu_Done));
        // Done without a chosen kind shows a list dialog; its first item starts the contact picker
        // for a result.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The picker receives the uri of the file just saved.
        assertEquals(editor.savedUri.toString(), pick.getStringExtra("assign_ringtone_uri"));
        Contact contact = Robolectric.buildActivity(Contact.class, pick).setup().get();
        // Contacts load asynchronously, so the test waits for the first row before reading its
        // name.
        Device.waitFor(() -> contact.contactsList.getChildCount() > 0);
        View row = contact.contactsList.getChildAt(0);
        String name = ((TextView) row.findViewById(R.id.RV_TextView)).getText().toString();
        row.findViewById(R.id.RV_ConstraintLayout).performClick();
        // Relays the picker's result code and data back to the editor as the system would; the
        // snackbar then names the contact.
        shadowOf(editor).receiveResult(pick, shadowOf(contact).getResultCode(), shadowOf(contact).getResultIntent());
        assertEquals(editor.getString(R.string.assigned_to_contact, name), snackbar(editor));
    }
}
