/*
 * Exercises the RingtoneManager screen in Robolectric against PhoneStub audio and the device state
 * set by Device: listing, paging, search, sorting, setting defaults, editing, deleting, the drawer
 * and the service prompt. Loading is asynchronous, so each check polls with Device.waitFor until
 * the RecyclerView holds the expected adapter and rows. Helpers read the list through the
 * adapter's differ rather than through views. When row views are needed, they lay out the
 * RecyclerView at a fixed size. They idle the main looper so dialogs, snackbars and the drawer
 * finish their posted work.
 */
package com.calterix.ringtonemanagerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.media.MediaQuery;
import app.media.SettingsStore;
import app.model.MediaItem;
import app.ui.BaseActivity;
import app.ui2.EmptyStateAdapter;
import app.ui2.SongsAdapter;
import stubs.phone.PhoneStub;
import testing.Device;

@RunWith(RobolectricTestRunner.class)
public class RingtoneManagerTest {

    /**
     * Returns only after the first load has attached an adapter with at least one item. The empty
     * state satisfies this too, since the no-audio test gets past it with EmptyStateAdapter
     * attached.
     */
    private RingtoneManager start() throws Exception {
        final RingtoneManager a = Robolectric.buildActivity(RingtoneManager.class).setup().get();
        Device.waitFor(() -> a.recyclerView.getAdapter() != null && a.recyclerView.getAdapter().getItemCount() > 0);
        return a;
    }

    private static List<String> titles(RingtoneManager a) {
        List<String> t = new ArrayList<>();
        // Titles come from the differ's current list only while SongsAdapter is attached, so an
        // empty-state or not-yet-loaded list reads as empty instead of failing.
        if (a.recyclerView.getAdapter() instanceof SongsAdapter && a.adapter.differ.getCurrentList() != null)
            for (MediaItem m : a.adapter.differ.getCurrentList()) t.add(m.title);
        return t;
    }

    private static void waitTitles(RingtoneManager a, String... expected) throws Exception {
        // The comparison is by order, so it also waits for a sort or filter to settle on the exact
        // sequence.
        Device.waitFor(() -> titles(a).equals(Arrays.asList(expected)));
    }

    private static String last(RingtoneManager a) {
        List<String> t = titles(a);
        // Gives null on an empty list, so a waitFor on last() keeps polling instead of throwing.
        return t.isEmpty() ? null : t.get(t.size() - 1);
    }

    private static String snackbar(Activity a) {
        // a snackbar this test showed before first animates away
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView t = a.findViewById(com.google.android.material.R.id.snackbar_text);
        // Null when no snackbar is on screen.
        return t == null ? null : t.getText().toString();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the confirmed action posted before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(RingtoneManager a, int pos) {
        RecyclerView rv = a.recyclerView;
        // A detached RecyclerView binds no rows, so it is measured and laid out at 1080 by 4000
        // pixels, which leaves room for the positions these tests read. A position with no
        // laid-out holder gives null here and fails the call.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String row(RingtoneManager a, int pos, int id) {
        // Reads one text field of the row at pos, as the adapter bound it.
        return ((TextView) row(a, pos).findViewById(id)).getText().toString();
    }

    /** The drawer slides only as it is drawn. */
    private static void settle(Activity a) {
        // Ten rounds of 50 ms idling, each followed by a draw into an offscreen 480 by 800 bitmap,
        // give the drawer 500 ms of drawn frames to finish sliding.
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            a.getWindow().getDecorView().draw(new Canvas(b));
        }
    }

    @Test
    public void browseListsTheAudioWithTimeArtistAlbumAndKind() throws Exception {
        Device.ready();
        RingtoneManager a = start();
        // The six items come back sorted by title.
        assertEquals(Arrays.asList("Bright Morning", "Crystal Chime", "Harbor Lights", "Northbound Train",
                "Soft Ping", "Sunrise Bells"), titles(a));
        assertEquals("Bright Morning", row(a, 0, R.id.RV_TextView));
        // The second line is the duration as minutes:seconds, a bar, then the artist and album
        // joined by a dash.
        assertEquals("0:28 | Pocket Tones - Ringtones", row(a, 0, R.id.RV_TextView1));
        // The third line names the kind: ringtone for row 0 and alarm for row 5.
        assertEquals(a.getString(R.string.ringtone), row(a, 0, R.id.RV_TextView2));
        assertEquals(a.getString(R.string.alarm), row(a, 5, R.id.RV_TextView2));
        assertEquals("3:34 | Marina Vale - Low Tide", row(a, 2, R.id.RV_TextView1));
        assertEquals(View.GONE, a.shimmerLayout.getVisibility());
        // No request was made, since Device.ready() leaves the permissions held.
        assertNull(shadowOf(a).getLastRequestedPermission());
    }

    @Test
    public void aPermissionGrantedAfterTheListAskedLoadsIt() throws Exception {
        Application app = Device.ready();
        // With RECORD_AUDIO denied, the screen asks on create instead of loading.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        RingtoneManager a = Robolectric.buildActivity(RingtoneManager.class).setup().get();
        assertEquals(15, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A new int[6] is all zeros, which equals PERMISSION_GRANTED, so every listed permission
        // reads as granted.
        a.onRequestPermissionsResult(15, BaseActivity.allPermissions, new int[6]);
        Device.waitFor(() -> titles(a).size() == 6);
        assertEquals(View.GONE, a.shimmerLayout.getVisibility());
    }

    @Test
    public void pagingLoadsTheNextTwentyByLimitAndOffset() throws Exception {
        Application app = Device.ready();
        // The 65 added titles, "Extra 00" to "Extra 64", sort after "Crystal Chime" and before
        // "Harbor Lights".
        for (int i = 0; i < 65; i++)
            PhoneStub.addAudio(app, String.format("Extra %02d", i), "A", "B", 1000, "song");
        RingtoneManager a = start();
        // The first load stops at 60 of the 71 rows.
        assertEquals(60, titles(a).size());
        // Reading item 59, the last one loaded, through the differ is what makes paging fetch the
        // following rows.
        a.adapter.differ.getItem(59);
        Device.waitFor(() -> titles(a).size() == 71);
        // Two titles sort ahead of the added ones, so "Extra 64" lands at index 2 + 64 = 66, with
        // the four remaining titles after it.
        assertEquals("Extra 64", titles(a).get(66));
        assertEquals("Sunrise Bells", last(a));
    }

    @Test
    public void noAudioShowsTheEmptyState() throws Exception {
        Application app = Device.ready();
        PhoneStub.installEmpty(app);
        RingtoneManager a = start();
        // With no audio, EmptyStateAdapter replaces the song list and carries the music_empty
        // text.
        assertEquals(R.string.music_empty, ((EmptyStateAdapter) a.recyclerView.getAdapter()).textRes);
        assertEquals(View.GONE, a.shimmerLayout.getVisibility());
    }

    @Test
    public void searchFiltersByTitleAlbumArtistAndClosingListsAll() throws Exception {
        Device.ready();
        RingtoneManager a = start();
        shadowOf(a).clickMenuItem(R.id.RV_Menu_Search);
        assertTrue(a.searchView.isExpanded());
        a.searchView.editText.setText("chime");
        // "chime" matches by title even though it is lower case.
        waitTitles(a, "Crystal Chime");
        a.searchView.editText.setText("Rail");
        // No title contains "Rail", so this match comes from another field.
        waitTitles(a, "Northbound Train");
        a.searchView.editText.setText("vale");
        // "vale" matches only through the artist shown on row 2.
        waitTitles(a, "Harbor Lights");
        a.searchView.editText.setText("zzz");
        // A query that matches nothing replaces SongsAdapter, so titles() would stay empty; the
        // adapter type is polled instead.
        Device.waitFor(() -> a.recyclerView.getAdapter() instanceof EmptyStateAdapter);
        assertEquals(R.string.no_result_found, ((EmptyStateAdapter) a.recyclerView.getAdapter()).textRes);
        a.findViewById(R.id.RV_Search_Back).performClick();
        assertFalse(a.searchView.isExpanded());
        // Closing the search brings back the full six-item list.
        Device.waitFor(() -> titles(a).size() == 6);
    }

    @Test
    public void oneCharacterIsLeftAloneAndAQuoteIsSearchedAsText() throws Exception {
        Application app = Device.ready();
        PhoneStub.addAudio(app, "Don't Wait", "X", "Y", 1000, "song");
        RingtoneManager a = start();
        LiveData<?> before = a.viewModel.ringtones;
        // A one-character query leaves the ringtones LiveData as the same instance, so no new
        // query ran.
        a.onQueryChanged("S");
        assertSame(before, a.viewModel.ringtones);
        // The apostrophe is matched as text, finding "Don't Wait" rather than breaking the query.
        a.onQueryChanged("n't w");
        waitTitles(a, "Don't Wait");
    }

    @Test
    public void voiceSearchResultFillsTheQuery() throws Exception {
        Device.ready();
        RingtoneManager a = start();
        a.searchView.voiceButton.performClick();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // receiveResult routes the reply by this intent, so the activity gets the result under
        // request code 111.
        assertEquals(111, r.requestCode);
        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("harbor", "harbour")));
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, data);
        // Only the first recognised phrase becomes the query; the second is ignored.
        assertEquals("harbor", a.searchView.editText.getText().toString());
        waitTitles(a, "Harbor Lights");
    }

    @Test
    public void sortIsStoredAndReloaded() throws Exception {
        Application app = Device.ready();
        // The lowercase "alpha" tells the orders apart: ascending puts it after every capitalised
        // title, while the default order still ends with "Sunrise Bells".
        PhoneStub.addAudio(app, "alpha", "X", "Y", 1000, "song");
        RingtoneManager a = start();
        shadowOf(a).clickMenuItem(R.id.RV_Menu_Sort_Desc);
        Device.waitFor(() -> "Bright Morning".equals(last(a)));
        // A freshly started activity shows the descending order, so the choice was read back from
        // storage.
        RingtoneManager again = start();
        assertEquals("Bright Morning", last(again));
        shadowOf(a).clickMenuItem(R.id.RV_Menu__Sort_Asc);
        Device.waitFor(() -> "alpha".equals(last(a)));
        shadowOf(a).clickMenuItem(R.id.RV_Menu_Sort_Default);
        Device.waitFor(() -> "Sunrise Bells".equals(last(a)));
        // Going back to the default stores "title_key" as the sort column.
        assertEquals("title_key", SettingsStore.getAudioSortBy(app));
    }

    @Test
    public void setAsDefaultAsksForWriteSettingsThenAppliesIt() throws Exception {
        Device.ready();
        Device.denyWriteSettings(true);
        RingtoneManager a = start();
        // Dismisses the enable-service prompt that opens on start without write-settings access.
        ShadowDialog.getLatestDialog().dismiss();
        // Item 5 is the last title in the list and becomes the new alarm.
        MediaItem item = a.adapter.differ.getItem(5);
        assertTrue(a.adapter.handleMenuItem(R.id.rv_menu_set_alarm, item));
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, r.intent.getAction());
        Device.denyWriteSettings(false);
        // The result code is RESULT_CANCELED, yet the alarm is still set once access is held, so
        // the result code alone does not stop it.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        // The default alarm becomes the item's entry under MediaQuery.AUDIO_URI, addressed by its
        // id.
        assertEquals(Uri.withAppendedPath(MediaQuery.AUDIO_URI, String.valueOf(item.id)),
                android.media.RingtoneManager.getActualDefaultRingtoneUri(a, android.media.RingtoneManager.TYPE_ALARM));
        assertEquals(a.getString(R.string.success_set_default_alarm), snackbar(a));
    }

    @Test
    public void openInTheEditorPassesTheItem() throws Exception {
        Device.ready();
        RingtoneManager a = start();
        View menuButton = row(a, 1).findViewById(R.id.RV_PopupMenu);
        menuButton.performClick();
        // The popup button carries its row's MediaItem as the view tag.
        MediaItem item = (MediaItem) menuButton.getTag();
        a.adapter.handleMenuItem(R.id.rv_menu_open, item);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(10, r.requestCode);
        assertEquals(AudioEditor.class.getName(), r.intent.getComponent().getClassName());
        // The editor receives the id as a string, the title, the path and an audio_edit_type of 1.
        assertEquals(String.valueOf(item.id), r.intent.getStringExtra("audiowave_song_id"));
        assertEquals("Crystal Chime", r.intent.getStringExtra("audiowave_song_title"));
        assertEquals(item.path, r.intent.getStringExtra("audiowave_song_path"));
        assertEquals(1, r.intent.getIntExtra("audio_edit_type", 0));
    }

    @Test
    public void deleteAfterConfirmingRemovesRowThenFileAndReloads() throws Exception {
        Device.ready();
        RingtoneManager a = start();
        MediaItem item = a.adapter.differ.getItem(0);
        assertTrue(new File(item.path).exists());
        // Nothing is removed until the dialog is confirmed. After that, the file is gone and the
        // reload drops the row.
        a.adapter.handleMenuItem(R.id.rv_menu_delete, item);
        confirm();
        assertFalse(new File(item.path).exists());
        Device.waitFor(() -> titles(a).size() == 5 && !titles(a).contains("Bright Morning"));
        assertEquals(a.getString(R.string.successfully_deleted), snackbar(a));
        // the library's delete may take the file with the row
        MediaItem next = a.adapter.differ.getItem(0);
        assertTrue(new File(next.path).delete());
        // Deleting a row whose file is already gone still reports success and reloads the list.
        a.adapter.confirmDelete(String.valueOf(next.id), next.path);
        confirm();
        Device.waitFor(() -> titles(a).size() == 4);
        assertEquals(a.getString(R.string.successfully_deleted), snackbar(a));
    }

    @Test
    public void deleteOfAnIdMatchingNothingLeavesTheFile() throws Exception {
        Device.ready();
        RingtoneManager a = start();
        String path = a.adapter.differ.getItem(0).path;
        // An id that matches no row leaves the file in place and reports failure, so the file is
        // removed only after its row.
        a.adapter.confirmDelete("9999", path);
        confirm();
        assertTrue(new File(path).exists());
        assertEquals(a.getString(R.string.unable_to_delete), snackbar(a));
    }

    @Test
    public void drawerOpensFromHomeAndItsItemsActAsTheMenus() throws Exception {
        Application app = Device.ready();
        RingtoneManager a = start();
        // The home item opens the navigation drawer.
        shadowOf(a).clickMenuItem(android.R.id.home);
        settle(a);
        assertTrue(a.drawerLayout.isDrawerOpen(GravityCompat.START));
        NavigationView nav = a.findViewById(R.id.RV_NavigationView);
        // Drawer items go through the same handling as the options menu: this one starts Help and
        // closes the drawer.
        nav.getMenu().performIdentifierAction(R.id.RV_Menu_Help, 0);
        assertEquals(Help.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        settle(a);
        assertFalse(a.drawerLayout.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void fabOpensTheContactPickerAndStartsTheService() throws Exception {
        Application app = Device.ready();
        RingtoneManager a = start();
        // Clearing earlier services leaves only the one the button starts.
        shadowOf(app).clearStartedServices();
        a.findViewById(R.id.RV_FloatingActionButton).performClick();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(2, service.getIntExtra("rv_alarm_key", 0));
        assertEquals(Contact.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void enableServiceDialogAppearsOnceWithoutWriteSettings() throws Exception {
        Device.ready();
        Device.denyWriteSettings(true);
        RingtoneManager a = start();
        // A single prompt titled start_ringtone_service shows at start.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(a.getString(R.string.start_ringtone_service), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Calling performAction again does not open a second prompt.
        a.performAction();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        confirm();
        // Once the prompt is confirmed, a permission result with empty arrays leads on to the
        // write-settings screen without another prompt.
        a.onRequestPermissionsResult(15, new String[0], new int[0]);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
