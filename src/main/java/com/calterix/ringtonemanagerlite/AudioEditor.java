/*
 * Receives a source path, an optional library id, a title and a premium flag through the intent,
 * and lets the user name the copy and choose its kind. On Done, save copies the bytes, inserts a
 * media row and opens a dialog of follow-up actions. The four KIND arrays are indexed by the same
 * kind number from selectedKind, so their orders must match. savedUri links the insert to the
 * dialog's actions, and performAction resumes a pending default-tone request after the settings
 * permission screen.
 */
package com.calterix.ringtonemanagerlite;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import app.media.MediaQuery;
import app.storage.StorageUtils;
import app.ui.AdStateListener;
import app.ui.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves a song of the list (audio_edit_type 1) or a new recording (2) as a ringtone, alarm,
 * notification or music file in the app's folder, adds it to the media library, then offers what
 * the app does with a new tone.
 */
public class AudioEditor extends BaseActivity implements AdStateListener {

    /**
     * Request code for the contact screen; onActivityResult uses it to read the assigned contact's
     * name from the result.
     */
    public static final int REQUEST_ASSIGN_CONTACT = 11;
    /**
     * Folder, media flag and default type of each kind, in the order of the kind buttons.
     */
    public static final String[] KIND_FOLDERS = {"ringtones", "alarms", "notications", "music"};
    /**
     * The media column set to true on insert, so the library lists the file under that kind.
     */
    public static final String[] KIND_FLAGS = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_MUSIC};
    /**
     * Tone type used for set-as-default. The value -1 marks music, which has no default, and
     * showSavedActions tests for it.
     */
    public static final int[] KIND_TYPES = {android.media.RingtoneManager.TYPE_RINGTONE, android.media.RingtoneManager.TYPE_ALARM,
            android.media.RingtoneManager.TYPE_NOTIFICATION, -1};
    public static final int[] KIND_IDS = {R.id.RV_Kind_Ringtone, R.id.RV_Kind_Alarm, R.id.RV_Kind_Notification, R.id.RV_Kind_Music};

    public CoordinatorLayout coordinatorLayout;
    public AppCompatEditText nameField;
    public RadioGroup kindGroup;
    /**
     * songId is null for a recording, which makes save use a fixed AMR type instead of asking the
     * library.
     */
    public String songId, songPath;
    public int editType;
    /**
     * Stays null until a library insert succeeds, and only the saved-actions dialog reads it.
     */
    public Uri savedUri;

    @Override
    public void performAction() {
        // Back from the write-settings screen with a default tone waiting.
        if (pendingRingtoneId != null)
            setRingtoneOrRequest(pendingRingtoneId, pendingRingtoneType);
    }

    @Override
    public void onAdStatus(boolean loaded) {
        // Reserves the banner's height at the bottom of the layout while an ad is loaded, and
        // removes that space when no ad is loaded.
        setViewOffset(loaded ? getResources().getDimensionPixelSize(R.dimen.admob_padding) : 0, coordinatorLayout, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_editor);
        setupToolbar(0, getString(R.string.audio_editor), true, false);
        coordinatorLayout = findViewById(R.id.RV_CoordinatorLayout);
        setSnackbarContainer(coordinatorLayout);
        Intent intent = getIntent();
        songId = intent.getStringExtra("audiowave_song_id");
        songPath = intent.getStringExtra("audiowave_song_path");
        // Without this extra, the screen treats the source as a song.
        editType = intent.getIntExtra("audio_edit_type", 1);
        String title = intent.getStringExtra("audiowave_song_title");
        // Hides the banner here and is passed on to Contact from the saved-actions dialog.
        premium = intent.getBooleanExtra("com.calterix.ringtonemanagerlite.transition", false);
        ((AppCompatTextView) findViewById(R.id.RV_TextView)).setText(title);
        nameField = findViewById(R.id.RV_EditText);
        // The name offered is a song's title whole, or a recording's file name without its extension.
        nameField.setText(editType == 2 && title != null && title.lastIndexOf('.') > 0 ? title.substring(0, title.lastIndexOf('.')) : title);
        kindGroup = findViewById(R.id.RV_RadioGroup);
        // Preselects ringtone for a recording and music for a song.
        kindGroup.check(editType == 2 ? R.id.RV_Kind_Ringtone : R.id.RV_Kind_Music);
        // Set before the network receiver and banner start, so ad status changes reach onAdStatus.
        adStateListener = this;
        registerNetworkReceiver();
        setBannerEnabled(!premium);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.RV_Menu_Done) {
            // A null text counts as empty, and surrounding spaces are trimmed, so a name made only
            // of spaces is rejected.
            String name = nameField.getText() == null ? "" : nameField.getText().toString().trim();
            if (name.length() == 0)
                showSnackbar(R.string.name_required);
            else
                save(name, selectedKind());
            return true;
        }
        return false;
    }

    public final int selectedKind() {
        // Returns the position of the checked button in KIND_IDS, so the same index picks the
        // folder, flag and type.
        for (int i = 0; i < KIND_IDS.length; i++) {
            if (KIND_IDS[i] == kindGroup.getCheckedRadioButtonId())
                return i;
        }
        // With no button checked, the kind falls back to 0, the ringtone entry.
        return 0;
    }

    /**
     * Copies the file into the kind's folder as name.extension and adds it to the media library.
     */
    public final void save(String name, int kind) {
        // Makes sure the kind folders exist before writing into one of them.
        StorageUtils.createSubdirectories();
        // Takes the extension from the source path, dot included: /music/song.mp3 gives .mp3, and
        // a name without a dot gives an empty string.
        String extension = songPath.lastIndexOf('.') > 0 ? songPath.substring(songPath.lastIndexOf('.')) : "";
        // The file is named from the user's text plus that extension. FileOutputStream truncates a
        // file that is already there, so saving the same name twice replaces the earlier copy.
        File target = new File(StorageUtils.rootDirectory + "/Ringtone Manager By Acme/" + KIND_FOLDERS[kind], name + extension);
        // A recording is AMR, as MediaRecorderService writes it; a song keeps the library's type.
        String mimeType = songId != null ? getContentResolver().getType(Uri.withAppendedPath(MediaQuery.AUDIO_URI, songId)) : "audio/amr";
        try {
            // If the copy fails, the method stops before touching the media library.
            copy(new File(songPath), target);
        } catch (IOException e) {
            e.printStackTrace();
            showSnackbar(R.string.error_audio_file_writing);
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Only the chosen kind's flag is put here; the other flags are not set.
        values.put(KIND_FLAGS[kind], true);
        // The row points at the copy through DATA, and a null URI means the library did not accept
        // the row.
        savedUri = getContentResolver().insert(MediaQuery.AUDIO_URI, values);
        if (savedUri == null) {
            showSnackbar(R.string.error_audio_file_writing);
            return;
        }
        // Set before the dialog opens, so the caller sees OK however the screen is closed later.
        setResult(RESULT_OK);
        showSavedActions(kind);
    }

    public static void copy(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            // Copies in 8 KB chunks. The try-with-resources block closes both streams even when a
            // read or write throws.
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of file, which ends the loop.
            while ((read = in.read(buffer)) > 0)
                out.write(buffer, 0, read);
        }
    }

    /**
     * Set as the default of its kind (music has none), assign to a contact, add to a contact's
     * advance ringtones, or close.
     */
    public final void showSavedActions(final int kind) {
        // False only for music, whose type is -1.
        final boolean hasDefault = KIND_TYPES[kind] > -1;
        String[] actions = getResources().getStringArray(R.array.editor_saved_actions);
        final String[] shown = new String[hasDefault ? 3 : 2];
        // The string array holds the actions in the order default, assign, add. For music the copy
        // starts at index 1, so only two entries show: assign and add.
        System.arraycopy(actions, hasDefault ? 0 : 1, shown, 0, shown.length);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.saved);
        builder.setItems(shown, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Maps the clicked row back to the full action number; for music, row 0 becomes
                // action 1, assign.
                int action = hasDefault ? which : which + 1;
                if (action == 0) {
                    // The library id is the last segment of the inserted URI. performAction
                    // repeats this call with the pending id after the user returns from the
                    // write-settings screen.
                    setRingtoneOrRequest(savedUri.getLastPathSegment(), KIND_TYPES[kind]);
                } else {
                    Intent contacts = new Intent(AudioEditor.this, Contact.class);
                    contacts.putExtra("assign_ringtone_uri", savedUri.toString());
                    contacts.putExtra("com.calterix.ringtonemanagerlite.transition", isPremium());
                    if (action == 1) {
                        // Assign waits for a result, so that onActivityResult can name the
                        // contact.
                        contacts.putExtra("open_advance_ringtone_system", false);
                        startActivityForResult(contacts, REQUEST_ASSIGN_CONTACT);
                    } else {
                        // Adding to a contact's advance ringtones starts without a result, so
                        // nothing comes back to this screen.
                        contacts.putExtra("add_ringtone", true);
                        startActivity(contacts);
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Close ends the editor, and the result was already set by save.
                finish();
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful assignment that carries data shows the contact's name; a cancelled
        // contact screen shows nothing.
        if (requestCode == REQUEST_ASSIGN_CONTACT && resultCode == RESULT_OK && data != null)
            Snackbar.make(coordinatorLayout, getString(R.string.assigned_to_contact, data.getStringExtra("assigned_contact_name")),
                    Snackbar.LENGTH_LONG).show();
    }
}
