/*
 * Drives the multi-tone selection screen the way a user reaches it. A list and a current tone are
 * seeded through ContactInfoTest's helpers, the info screen is opened, and the intent it starts
 * from its update row builds the selection. Tests toggle rows, press Done, then check the stored
 * JSON id list, the contact or device tone, the media IS_RINGTONE flags, and the result the info
 * screen receives.
 */
package com.calterix.ringtonemanagerlite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.CheckedTextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ui.AdManager;
import com.appcoins.sdk.billing.AppcoinsBilling;
import testing.Device;

import static com.calterix.ringtonemanagerlite.ContactInfoTest.AUDIO;
import static com.calterix.ringtonemanagerlite.ContactInfoTest.customRingtone;
import static com.calterix.ringtonemanagerlite.ContactInfoTest.dao;
import static com.calterix.ringtonemanagerlite.ContactInfoTest.isRingtone;
import static com.calterix.ringtonemanagerlite.ContactInfoTest.open;
import static com.calterix.ringtonemanagerlite.ContactInfoTest.waitSnack;
import static com.calterix.ringtonemanagerlite.ContactInfoTest.store;

@RunWith(RobolectricTestRunner.class)
public class AdvanceRingtoneSelectTest {

    @Before
    public void ready() {
        Device.ready();
    }

    @After
    public void reset() {
        // The ownership flag is static and outlives the test, so one set by doneKeepsToTheBounds
        // would otherwise give later tests premium limits.
        AppcoinsBilling.setOwnedForTest(AdManager.UPGRADE_SKU, false);
        Device.closeDatabase();
    }

    /** Opens the selection from the info screen's "update" row, as the app does. */
    static AdvanceRingtoneSelect select(ContactInfo info) throws Exception {
        info.updateRingtonesLayout.performClick();
        // Reusing the intent the info screen actually started keeps extras such as contact_id
        // identical to what the app passes.
        Intent intent = shadowOf(info).getNextStartedActivity();
        AdvanceRingtoneSelect select = Robolectric.buildActivity(AdvanceRingtoneSelect.class, intent).setup().get();
        // Rows bind asynchronously, so all six seeded tones must be laid out before row() indexes
        // children; child index then equals list position.
        Device.waitFor(() -> select.recyclerView.getChildCount() == 6);
        return select;
    }

    static CheckedTextView row(AdvanceRingtoneSelect select, int i) {
        return (CheckedTextView) select.recyclerView.getChildAt(i);
    }

    static void done(AdvanceRingtoneSelect select) {
        shadowOf(select).clickMenuItem(R.id.RV_Menu_Done);
    }

    @Test
    public void doneStoresTheTonesAndReturnsTheFirstToTheInfoScreen() throws Exception {
        store("2", "[5]", 5);
        ContactInfo info = open("2", null, false);
        AdvanceRingtoneSelect select = select(info);
        // Across these tests row 0 holds id 3, row 1 id 4, row 2 id 1 and row 5 id 5.
        assertEquals("Bright Morning", row(select, 0).getText().toString());
        assertEquals("Sunrise Bells", row(select, 5).getText().toString());
        assertTrue(row(select, 5).isChecked());
        assertFalse(row(select, 2).isChecked());
        // Checking id 1 appends it after the stored 5, giving [5,1]. The contact keeps the list's
        // first tone, 5, rather than the new one.
        row(select, 2).performClick();
        done(select);
        Device.waitFor(select::isFinishing);
        assertEquals("[5,1]", dao().findById("2").getRingtones());
        assertTrue(isRingtone(1) && isRingtone(5));
        assertEquals(AUDIO + 5, customRingtone("2"));
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        Intent result = shadowOf(select).getResultIntent();
        assertEquals(Uri.parse(AUDIO + 5), result.getData());
        // Hands the result back as the system would, so the info screen shows the title of the
        // first tone.
        shadowOf(info).receiveResult(select.getIntent(), Activity.RESULT_OK, result);
        assertEquals("Sunrise Bells", info.advanceRingtoneTitle.getText().toString());
    }

    @Test
    public void theDeviceDefaultGetsTheFirstTone() throws Exception {
        ContactInfo info = open(null, null, false);
        AdvanceRingtoneSelect select = select(info);
        // Clicking id 4 before id 3 stores [4,3], so the list follows click order, not row order.
        // Its first entry becomes the device ringtone, stored under id -1.
        row(select, 1).performClick();
        row(select, 0).performClick();
        done(select);
        Device.waitFor(select::isFinishing);
        assertEquals("[4,3]", dao().findById("-1").getRingtones());
        assertEquals(Uri.parse(AUDIO + 4), RingtoneManager.getActualDefaultRingtoneUri(select, RingtoneManager.TYPE_RINGTONE));
        Intent result = shadowOf(select).getResultIntent();
        assertEquals(Uri.parse(AUDIO + 4), result.getData());
        shadowOf(info).receiveResult(select.getIntent(), Activity.RESULT_OK, result);
        assertEquals("Crystal Chime", info.advanceRingtoneTitle.getText().toString());
    }

    /**
     * Builds an inclusive JSON id range; for example, ids(1, 3) gives "[1,2,3]".
     */
    static String ids(int from, int to) {
        JSONArray ids = new JSONArray();
        for (int i = from; i <= to; i++)
            ids.put(i);
        return ids.toString();
    }

    /** Done with the stored list less id 1: true if refused with the message. */
    static boolean refused(String contact, String stored, boolean premium, int message) throws Exception {
        // Each stored list starts with id 1, which sits on row 2, so the click unchecks it. [1,2]
        // leaves one id, ids(1, 12) leaves eleven and ids(1, 301) leaves 300.
        store(contact, stored, 1);
        AdvanceRingtoneSelect select = select(open(contact, null, premium));
        row(select, 2).performClick();
        done(select);
        waitSnack(select, message);
        return !select.isFinishing();
    }

    @Test
    public void doneKeepsToTheBounds() throws Exception {
        assertTrue(refused("1", "[1,2]", false, R.string.atleast_2_songs_must_be_selected));
        assertTrue(refused("2", ids(1, 12), false, R.string.you_can_only_select_limited_songs));
        // Premium needs both this ownership flag and the premium extra passed to open.
        AppcoinsBilling.setOwnedForTest(AdManager.UPGRADE_SKU, true);
        assertTrue(refused("3", ids(1, 301), true, R.string.you_can_only_select_300_songs));
    }

    @Test
    public void aStoredListWithABadEntryKeepsTheIdsBeforeIt() throws Exception {
        // The parse keeps 3, stops at "x" and drops the 4 after it, so row 0 (id 3) is checked and
        // row 1 (id 4) is not.
        store("1", "[3,\"x\",4]", 3);
        AdvanceRingtoneSelect select = select(open("1", null, false));
        assertTrue(row(select, 0).isChecked());
        assertFalse(row(select, 1).isChecked());
    }
}
