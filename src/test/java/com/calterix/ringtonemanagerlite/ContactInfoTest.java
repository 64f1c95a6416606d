/*
 * Tests the info screen for a single contact or, with a null id, for the device default. It also
 * hosts the static helpers the other test classes import. These open the screen with the app's
 * extras and wait for its views, wait for and drive dialogs, search the window for a snackbar,
 * read single columns from the contacts and media providers, and seed a stored tone list together
 * with the contact's current tone. Tests cover dial and email intents, the default-tone switch and
 * chooser, the volume dialog, merging a passed tone into the list, changing the current tone,
 * schedule types for paid and unpaid users, and the device-default entry.
 */
package com.calterix.ringtonemanagerlite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.data.dao.RingtoneDao;
import app.data.dao.RingtoneEntity;
import app.ui.AdManager;
import app.util.DeviceUtils;
import com.appcoins.sdk.billing.AppcoinsBilling;
import com.calterix.ringtonemanagerlite.services.MyApplication;
import testing.Device;

@RunWith(RobolectricTestRunner.class)
public class ContactInfoTest {

    /**
     * Appending a media id gives a tone uri; for example, AUDIO + 5 ends in "/5".
     */
    static final String AUDIO = "content://media/external/audio/media/";

    Application app;

    @Before
    public void ready() {
        app = Device.ready();
    }

    @After
    public void reset() {
        AppcoinsBilling.setOwnedForTest(AdManager.UPGRADE_SKU, false);
        Device.closeDatabase();
    }

    static RingtoneDao dao() {
        // The application is looked up at call time, so this static works from any test class. The
        // cast reaches getDatabase on the app's own Application subclass.
        return ((MyApplication) RuntimeEnvironment.getApplication()).getDatabase().ringtoneDao();
    }

    /** As ContactAdapter (a contact) or the profile entry (id null) opens it. */
    static ContactInfo open(String id, String ringtoneUri, boolean premium) throws Exception {
        // A null contact_id selects the device-default entry, the transition extra carries the
        // premium flag, and ringtone_uri may be null.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactInfo.class).putExtra("contact_id", id)
                .putExtra("com.calterix.ringtonemanagerlite.transition", premium).putExtra("ringtone_uri", ringtoneUri);
        ContactInfo info = Robolectric.buildActivity(ContactInfo.class, intent).setup().get();
        // The screen fills its views asynchronously. advanceRingtoneSwitch is awaited only for
        // contacts, because the device-default entry may leave it null, as the disabled-system
        // test shows.
        Device.waitFor(() -> info.ringVolumeSwitch != null && (id == null || info.advanceRingtoneSwitch != null));
        return info;
    }

    static AlertDialog dialogAfter(View click) throws Exception {
        // Counting shown dialogs first means the wait ends only on a dialog this click opened, not
        // an earlier one.
        int shown = ShadowDialog.getShownDialogs().size();
        click.performClick();
        Device.waitFor(() -> ShadowDialog.getShownDialogs().size() > shown);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void pick(AlertDialog dialog, int row) {
        ListView list = dialog.getListView();
        // The row view is built from the adapter for that position, and both position and id are
        // passed as the row index.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    static void press(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the work the button posted finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View row(View child) {
        // Switches sit inside a clickable row, and tests click that row rather than the switch
        // itself.
        return (View) child.getParent();
    }

    /**
     * Walks the view tree depth-first and returns true on the first snackbar text view whose text
     * matches exactly.
     */
    static boolean snack(View v, String text) {
        if (v.getId() == com.google.android.material.R.id.snackbar_text && ((TextView) v).getText().toString().equals(text))
            return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (snack(((ViewGroup) v).getChildAt(i), text))
                return true;
        return false;
    }

    static void waitSnack(Activity activity, int text) throws Exception {
        Device.waitFor(() -> snack(activity.getWindow().getDecorView(), activity.getString(text)));
    }

    static String query(Uri uri, String column, Object id) {
        // The id is turned into a string so int, long and String ids all work. A missing row makes
        // getString throw, since moveToFirst's result is not checked.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[]{column}, "_id = ?", new String[]{"" + id}, null);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    static String customRingtone(String id) {
        return query(ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.CUSTOM_RINGTONE, id);
    }

    static boolean isRingtone(long id) {
        // The provider returns the flag as the string "1" when set.
        return query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.IS_RINGTONE, id).equals("1");
    }

    /** A list as the selection stores it, with its first tone on the contact. */
    static RingtoneEntity store(String id, String list, int first) {
        ContentValues values = new ContentValues();
        // The contact gets AUDIO + first as its custom ringtone, so the seeded list and the
        // contact agree on the current tone.
        values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, AUDIO + first);
        RuntimeEnvironment.getApplication().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, "_id = ?", new String[]{id});
        RingtoneEntity entity = new RingtoneEntity();
        // The string id is parsed, so "-1" gives the device-default record.
        entity.setId(Integer.valueOf(id));
        entity.setRingtones(list);
        entity.setAllowed(1);
        entity.setVolume(-1);
        dao().insert(entity);
        // Tests can change the returned entity and write it back with update, as the
        // device-default test does.
        return entity;
    }

    @Test
    public void numbersDialAndEmailsWrite() throws Exception {
        ContactInfo info = open("2", null, false);
        // The first row layout in the container is a phone number; its tag is a String[] holding
        // the number at index 1.
        View number = info.containerLayout.findViewById(R.id.RV_ConstraintLayout);
        String[] tag = (String[]) number.getTag();
        number.performClick();
        assertEquals(Uri.parse("tel:" + tag[1]), shadowOf(info).getNextStartedActivity().getData());
        // Child 3 of the container is the email row, which starts a mailto intent.
        info.containerLayout.getChildAt(3).performClick();
        assertEquals(Uri.parse("mailto:ben.okafor@example.org"), shadowOf(info).getNextStartedActivity().getData());
    }

    @Test
    public void ringtoneSwitchAndRowAssignTheContactsTone() throws Exception {
        // The device default is set first, so turning the switch on copies that tone, AUDIO + 3,
        // to the contact.
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, Uri.parse(AUDIO + 3));
        ContactInfo info = open("1", null, false);
        row(info.defaultRingtoneSwitch).performClick();
        assertEquals(AUDIO + 3, customRingtone("1"));
        assertTrue(info.defaultRingtoneLayout.isEnabled());
        AlertDialog chooser = dialogAfter(info.defaultRingtoneLayout);
        assertEquals(2, chooser.getListView().getCount());
        // Row 1 of the two-entry chooser is tone 4; pressing OK assigns it and updates the title.
        pick(chooser, 1);
        press(chooser);
        assertEquals(AUDIO + 4, customRingtone("1"));
        assertEquals("Crystal Chime", info.defaultRingtoneTitle.getText().toString());
        row(info.defaultRingtoneSwitch).performClick();
        // Turning the switch off clears the contact's custom ringtone to null.
        assertNull(customRingtone("1"));
    }

    @Test
    public void ringVolumeAndAdvanceSwitchesAreStoredForTheContact() throws Exception {
        ContactInfo info = open("3", AUDIO + 1, false);
        row(info.ringVolumeSwitch).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.RV_SeekBar)).setProgress(2);
        dialog.findViewById(R.id.RV_CheckedTextView).performClick();
        // Once OK is pressed, progress 2 and the checked box are stored as volume 2, volumeEnabled
        // 1 and silent 1.
        press(dialog);
        RingtoneEntity stored = dao().findById("3");
        assertEquals(2, stored.getVolume());
        assertEquals(1, stored.getVolumeEnabled());
        assertEquals(1, stored.getSilent());
        // Opening with a ringtone_uri already created a list for contact 3, so its advance switch
        // starts on; turning it off stores allowed 0.
        assertTrue(info.advanceRingtoneSwitch.isChecked());
        row(info.advanceRingtoneSwitch).performClick();
        assertEquals(0, dao().findById("3").getAllowed());
    }

    @Test
    public void ringtoneUriIsAddedToTheContactsList() throws Exception {
        store("1", "[3,4]", 3);
        open("1", AUDIO + 1, false);
        // An existing list gets the passed id appended, so [3,4] becomes [3,4,1], while the
        // contact keeps its current tone 3.
        assertEquals("[3,4,1]", dao().findById("1").getRingtones());
        assertEquals(AUDIO + 3, customRingtone("1"));

        ContactInfo other = open("2", AUDIO + 2, false);
        // Without a stored list, a new one holds just the passed id, which also becomes the
        // contact's tone and is flagged as a ringtone.
        assertEquals("[2]", dao().findById("2").getRingtones());
        assertEquals(AUDIO + 2, customRingtone("2"));
        assertTrue(isRingtone(2));
        assertEquals("Northbound Train", other.defaultRingtoneTitle.getText().toString());
    }

    @Test
    public void theListsCurrentToneCanBeChangedAndUpdateOpensTheSelection() throws Exception {
        store("1", "[3,4,5]", 3);
        ContactInfo info = open("1", null, false);
        assertTrue(info.advanceRingtoneSwitch.isChecked());
        AlertDialog list = dialogAfter(info.advanceRingtoneLayout);
        pick(list, 2);
        // Picking row 2 of [3,4,5] stores index 2 and makes its id, 5, the contact's tone.
        assertEquals(2, dao().findById("1").getIndex());
        assertEquals(AUDIO + 5, customRingtone("1"));
        assertTrue(isRingtone(5));
        assertEquals("Sunrise Bells", info.advanceRingtoneTitle.getText().toString());

        info.updateRingtonesLayout.performClick();
        Intent select = shadowOf(info).getNextStartedActivity();
        assertEquals(AdvanceRingtoneSelect.class.getName(), select.getComponent().getClassName());
        // The selection screen is opened for the same contact id.
        assertEquals("1", select.getStringExtra("contact_id"));
    }

    @Test
    public void premiumChangeTypeOffersFourTypesAndTheHoursPicker() throws Exception {
        // Paid features need both the ownership flag here and the premium extra passed to open.
        AppcoinsBilling.setOwnedForTest(AdManager.UPGRADE_SKU, true);
        store("1", "[3,4]", 3);
        ContactInfo info = open("1", null, true);
        AlertDialog types = dialogAfter(info.ringtoneTypeLayout);
        assertEquals(4, types.getListView().getCount());
        pick(types, 2);
        AlertDialog hours = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) hours.findViewById(R.id.RV_NumberPicker)).setValue(5);
        press(hours);
        RingtoneEntity stored = dao().findById("1");
        assertEquals(2, stored.getScheduleType());
        assertEquals(5, stored.getFrequency());
        assertEquals(DeviceUtils.computeNextSchedule(5), stored.getHour());
    }

    @Test
    public void unpaidChangeTypeOffersTheFirstTwoOnly() throws Exception {
        store("1", "[3,4]", 3);
        ContactInfo info = open("1", null, false);
        AlertDialog types = dialogAfter(info.ringtoneTypeLayout);
        ListView list = types.getListView();
        assertTrue(list.getAdapter().isEnabled(1));
        // Row 1 is enabled and row 2 disabled for unpaid users.
        assertFalse(list.getAdapter().isEnabled(2));
        pick(types, 1);
        assertEquals(1, dao().findById("1").getScheduleType());
        // performItemClick reaches the disabled row 3 anyway; the screen answers with a snackbar
        // and leaves the stored type at 1.
        pick(dialogAfter(info.ringtoneTypeLayout), 3);
        waitSnack(info, R.string.feature_not_available);
        assertEquals(1, dao().findById("1").getScheduleType());
    }

    @Test
    public void deviceDefaultShowsItsRowsAndSetsTheDefaultTone() throws Exception {
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, Uri.parse(AUDIO + 3));
        RingtoneEntity stored = store("-1", "[3,4]", 3);
        stored.setScheduleType(1);
        // The device default is stored under id -1, and its schedule type is set to 1 and written
        // back before the screen opens.
        dao().update(stored);
        ContactInfo info = open(null, null, false);
        assertEquals("Bright Morning", info.defaultRingtoneTitle.getText().toString());
        assertTrue(info.advanceRingtoneSwitch.isChecked());
        // Schedule type 1 is shown with the change-after-every-call label.
        assertEquals(info.getString(R.string.change_after_every_call), info.ringtoneTypeTitle.getText().toString());
        AlertDialog chooser = dialogAfter(info.defaultRingtoneLayout);
        pick(chooser, 1);
        press(chooser);
        // For the device default, the chooser sets the system ringtone instead of a contact's.
        assertEquals(Uri.parse(AUDIO + 4), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // Picking row 0 of the list [3,4] sets the system ringtone back to 3; idling runs the
        // posted work first.
        pick(dialogAfter(info.advanceRingtoneLayout), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse(AUDIO + 3), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Bright Morning", info.advanceRingtoneTitle.getText().toString());
        // No assignment-failure snackbar may appear along the way.
        assertFalse(snack(info.getWindow().getDecorView(), info.getString(R.string.unable_to_assign_ringtone)));
    }

    @Test
    public void deviceDefaultSaysWhenTheAdvanceSystemIsDisabled() throws Exception {
        // With this preference set, the device-default entry shows a dialog and creates no advance
        // switch.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("rv_disable_advance_ringtone", true).commit();
        ContactInfo info = open(null, null, false);
        assertNull(info.advanceRingtoneSwitch);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(info.getString(R.string.advance_ringtone_system_disabled), message.getText().toString());
    }
}
