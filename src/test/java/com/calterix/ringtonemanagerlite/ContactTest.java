/*
 * Tests the contact list screen in the two modes that start() builds. In browsing mode, a profile
 * entry sits above a name-sorted list and taps open ContactInfo; in assign mode, a tap gives the
 * contact a tone and returns its name. The tests cover initials, the contacts and write-settings
 * permission flows, paging with a contact photo loaded by Picasso, the empty state, and the
 * interstitial shown on return from the profile info. The database is closed and the
 * write-settings denial lifted after each test, since both outlast a test method.
 */
package com.calterix.ringtonemanagerlite;

import static com.calterix.ringtonemanagerlite.ContactInfoTest.customRingtone;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import app.ui.BaseActivity;
import app.ui2.EmptyStateAdapter;
import com.calterix.ringtonemanagerlite.services.MyApplication;
import com.squareup.picasso.Picasso;
import de.hdodenhof.circleimageview.CircleImageView;
import stubs.phone.PhoneStub;
import testing.Device;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    Application app;

    @Before
    public void ready() {
        app = Device.ready();
    }

    @After
    public void reset() {
        Device.closeDatabase();
        // Some tests deny write settings device-wide; lifting the denial here keeps the next test
        // from starting in that state.
        Device.denyWriteSettings(false);
    }

    /** BaseActivity.openContactPicker's intent (unpaid), or AudioEditor's to assign a tone. */
    static ActivityController<Contact> start(String assignUri) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Contact.class).putExtra("com.calterix.ringtonemanagerlite.transition", false);
        // Without a tone uri the intent matches the contact picker's, with the profile entry. With
        // one, it is assign mode and the advance system is not opened.
        if (assignUri == null)
            intent.putExtra("open_advance_ringtone_system", true).putExtra("display_default_contact", true);
        else
            intent.putExtra("assign_ringtone_uri", assignUri).putExtra("open_advance_ringtone_system", false);
        // The controller is returned so tests can drive the lifecycle, as the interstitial test
        // does with pause and resume.
        return Robolectric.buildActivity(Contact.class, intent).setup();
    }

    static View row(Contact contact, int i) throws Exception {
        // Rows are bound asynchronously, so this waits until index i exists.
        Device.waitFor(() -> contact.contactsList.getChildCount() > i);
        return contact.contactsList.getChildAt(i);
    }

    static String name(View row) {
        return ((TextView) row.findViewById(R.id.RV_TextView)).getText().toString();
    }

    static CircleImageView image(View row) {
        return row.findViewById(R.id.RV_ImageView);
    }

    @Test
    public void listsContactsWithNumberByNameUnderTheProfileEntry() throws Exception {
        Contact contact = start(null).get();
        assertEquals("Alice Moreno", name(row(contact, 0)));
        assertEquals("A", image(row(contact, 0)).getInitials());
        assertEquals("Chloe Tan", name(row(contact, 2)));
        assertEquals(3, contact.contactsList.getChildCount());
        // The profile entry is not part of the recycler list; it is the first child of
        // contactListContainer.
        View profile = contact.contactListContainer.getChildAt(0);
        assertEquals(View.VISIBLE, contact.contactListContainer.getVisibility());
        assertEquals("Sam Carter", name(profile));
        assertEquals("1", image(profile).getInitials());

        // A tap passes the contact's id and name to ContactInfo.
        row(contact, 1).performClick();
        Intent info = shadowOf(contact).getNextStartedActivity();
        assertEquals(ContactInfo.class.getName(), info.getComponent().getClassName());
        assertEquals("2", info.getStringExtra("contact_id"));
        assertEquals("Ben Okafor", info.getStringExtra("contact_name"));
    }

    @Test
    public void aContactWithAnEmptyNameIsListedWithoutInitials() throws Exception {
        // The contact with an empty name sorts ahead of the seeded names and gets empty initials.
        PhoneStub.addContact("", "+1 555-0299", null);
        Contact contact = start(null).get();
        assertEquals("", image(row(contact, 0)).getInitials());
        assertEquals("Alice Moreno", name(row(contact, 1)));
    }

    @Test
    public void withoutTheContactsPermissionTheListIsBuiltOnceAfterTheGrant() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Contact contact = start(null).get();
        // Without the permissions, the screen requests them and shows no profile entry.
        assertArrayEquals(BaseActivity.contactPermissions, shadowOf(contact).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, contact.contactListContainer.getChildCount());
        shadowOf(app).grantPermissions(BaseActivity.contactPermissions);
        // new int[2] is all zeros, which is PERMISSION_GRANTED for both permissions.
        contact.onRequestPermissionsResult(2, BaseActivity.contactPermissions, new int[2]);
        assertEquals("Alice Moreno", name(row(contact, 0)));
        // Exactly one profile entry after the grant shows the list was built once.
        assertEquals(1, contact.contactListContainer.getChildCount());
    }

    @Test
    public void writeSettingsGrantedWithoutATapKeepsOneProfileEntry() throws Exception {
        // With write settings denied, the screen starts the settings screen yet still lists
        // contacts.
        Device.denyWriteSettings(true);
        Contact contact = start(null).get();
        assertEquals("Alice Moreno", name(row(contact, 0)));
        Device.denyWriteSettings(false);
        // Returning from the settings screen after the grant must not add a second profile entry.
        shadowOf(contact).receiveResult(shadowOf(contact).getNextStartedActivity(), Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, contact.contactListContainer.getChildCount());
    }

    @Test
    public void pagesThroughManyContactsAndShowsAPhoto() throws Exception {
        // Adds 65 contacts, ids 10 to 74, so with the 3 seeded ones the adapter must reach 68
        // items through paging.
        for (int i = 10; i < 75; i++)
            PhoneStub.addContact("Zed " + i, "+1 555-02" + i, null);
        // A 4x4 PNG in the cache directory becomes the first contact's thumbnail.
        File png = new File(app.getCacheDir(), "alice.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues photo = new ContentValues();
        photo.put(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, Uri.fromFile(png).toString());
        app.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, photo, "_id = 1", null);
        // Picasso keeps a static singleton; clearing it makes the screen build a fresh instance
        // instead of reusing one from an earlier test.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        Contact contact = start(null).get();
        CircleImageView alice = image(row(contact, 0));
        Device.waitFor(() -> contact.adapter.getItemCount() == 68);
        // Picasso batches its results on the fake clock.
        Device.waitFor(() -> {
            // Each poll advances the fake clock by 250 ms until the photo drawable arrives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return alice.getDrawable() != null;
        });
        // A contact shown with a photo gets no initials.
        assertEquals("", alice.getInitials());
    }

    @Test
    public void noContactsShowsTheEmptyStateAndNoProfileTheDefaultLabel() throws Exception {
        // With an empty provider, the list switches to EmptyStateAdapter, the container is hidden
        // and the profile entry falls back to the default label.
        PhoneStub.installEmpty(app);
        Contact contact = start(null).get();
        Device.waitFor(() -> contact.contactsList.getAdapter() instanceof EmptyStateAdapter);
        assertEquals(View.GONE, contact.contactListContainer.getVisibility());
        assertEquals(contact.getString(R.string.default_contact_1), name(contact.contactListContainer.getChildAt(0)));
    }

    @Test
    public void backFromTheProfileInfoShowsTheInterstitialOnTheCadence() throws Exception {
        ActivityController<Contact> controller = start(null);
        Contact contact = controller.get();
        // The ad must be loaded before the profile tap so that returning can show it.
        Device.waitFor(() -> contact.interstitialAd.isLoaded());
        View profile = contact.contactListContainer.getChildAt(0).findViewById(R.id.RV_ConstraintLayout);
        profile.performClick();
        Intent info = shadowOf(contact).getNextStartedActivity();
        // The profile entry opens ContactInfo with no contact id.
        assertNull(info.getStringExtra("contact_id"));
        assertEquals("Sam Carter", info.getStringExtra("contact_name"));
        // Returning from the info screen consumes the loaded ad, so it reloads before the next
        // tap.
        controller.pause().resume();
        assertFalse(contact.interstitialAd.isLoaded());
        Device.waitFor(() -> contact.interstitialAd.isLoaded());
        profile.performClick();
        controller.pause().resume();
        // The second return leaves the reloaded ad in place, while adShowCount stands at 2.
        assertTrue(contact.interstitialAd.isLoaded());
        assertEquals(2, contact.adShowCount);
    }

    @Test
    public void assignModeGivesTheTappedContactTheTone() throws Exception {
        String tone = "content://media/external/audio/media/3";
        Contact contact = start(tone).get();
        // Tapping row 1 assigns the tone to contact 2 and turns its advance system off (allowed
        // 0). The screen then finishes with the contact's name as its result.
        row(contact, 1).performClick();
        assertEquals(tone, customRingtone("2"));
        assertEquals(0, ((MyApplication) contact.getApplication()).getDatabase().ringtoneDao().findById("2").getAllowed());
        assertEquals(Activity.RESULT_OK, shadowOf(contact).getResultCode());
        assertEquals("Ben Okafor", shadowOf(contact).getResultIntent().getStringExtra("assigned_contact_name"));
    }

    @Test
    public void assignModeAsksForWriteSettingsFirst() throws Exception {
        Device.denyWriteSettings(true);
        String tone = "content://media/external/audio/media/4";
        Contact contact = start(tone).get();
        // In assign mode, the write-settings request is made as soon as the screen starts.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(contact).getNextStartedActivity().getAction());
        // A tap while write settings is denied assigns nothing and keeps the screen open.
        row(contact, 0).performClick();
        assertNull(customRingtone("1"));
        assertFalse(contact.isFinishing());
        Device.denyWriteSettings(false);
        // After the grant, the returned settings result applies the tone to the contact tapped
        // earlier and returns its name.
        shadowOf(contact).receiveResult(shadowOf(contact).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals(tone, customRingtone("1"));
        assertEquals("Alice Moreno", shadowOf(contact).getResultIntent().getStringExtra("assigned_contact_name"));
    }
}
