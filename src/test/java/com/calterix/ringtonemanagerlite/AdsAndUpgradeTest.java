/*
 * Drives the list, settings and contact screens under Robolectric to check the invite menu, the
 * upgrade flow, banner placement and interstitial timing. Billing ownership is a static test flag
 * set through AppcoinsBilling and reset after every test. Premium travels between screens as a
 * boolean extra. Dialog choices are made by invoking the menu item and then clicking a row of the
 * latest dialog.
 */
package com.calterix.ringtonemanagerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.appcoins.sdk.billing.AppcoinsBilling;
import com.google.android.gms.appinvite.AppInviteInvitation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.ui.AdManager;
import testing.Device;

@RunWith(RobolectricTestRunner.class)
public class AdsAndUpgradeTest {

    /**
     * The intent extra that carries the premium state to the next screen.
     */
    private static final String PREMIUM = "com.calterix.ringtonemanagerlite.transition";

    @After
    public void unpaid() {
        // The owned flag is static, so it is cleared after each test to keep the next test unpaid.
        AppcoinsBilling.setOwnedForTest(AdManager.UPGRADE_SKU, false);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int bottomMargin(View view) {
        return ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin;
    }

    private static void pick(RingtoneManager list, int menuId, int which) {
        list.onOptionsItemSelected(new RoboMenuItem(menuId));
        // Clicks the given row of the dialog that the menu item just opened.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(which);
    }

    @Test
    public void inviteStartsTheAppInviteOrSharesWithAFallback() {
        Application app = Device.ready();
        RingtoneManager list = Robolectric.buildActivity(RingtoneManager.class).setup().get();
        pick(list, R.id.RV_Menu_Invite, 0);
        // Row 0 starts the invite flow directly.
        assertEquals(AppInviteInvitation.ACTION_APP_INVITE, shadowOf(app).getNextStartedActivity().getAction());
        pick(list, R.id.RV_Menu_Invite, 1);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Row 1 shares plain text addressed to one package, with the invite message at its start.
        assertNotNull(share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(list.getString(R.string.invite_message)));
        // The messaging app is missing; only the invite resolves.
        shadowOf(app).checkActivities(true);
        // With activity checking on, starting an intent that nothing resolves throws. The
        // component and filter added next match the invite's action, default category and https
        // scheme, so only the invite resolves.
        ComponentName inviter = new ComponentName("com.example.invite", "Invite");
        IntentFilter filter = new IntentFilter(AppInviteInvitation.ACTION_APP_INVITE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(inviter);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(inviter, filter);
        pick(list, R.id.RV_Menu_Invite, 1);
        // Row 1 now ends in the invite flow instead of the share.
        assertEquals(AppInviteInvitation.ACTION_APP_INVITE, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void upgradeIsRefusedAndPremiumOpensOnlyWhenTheStoreOwnsIt() {
        Application app = Device.ready();
        ActivityController<RingtoneManager> controller = Robolectric.buildActivity(RingtoneManager.class).setup();
        RingtoneManager list = controller.get();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.RV_Menu_Upgrade));
        idle();
        // While unowned, the store refuses the purchase and the snackbar shows the not-available
        // text.
        assertEquals(list.getString(R.string.upgrade_not_available),
                ((TextView) list.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        assertFalse(list.isPremium());
        assertTrue(list.getToolbar().getMenu().findItem(R.id.RV_Menu_Upgrade).isVisible());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.RV_Menu_Settings));
        // The lookup defaults to true, which proves the extra was put explicitly as false.
        assertFalse(shadowOf(app).getNextStartedActivity().getBooleanExtra(PREMIUM, true));

        AppcoinsBilling.setOwnedForTest(AdManager.UPGRADE_SKU, true);
        // Pausing and resuming makes the manager read ownership again, which is now owned.
        controller.pause().resume();
        assertTrue(list.isPremium());
        // The Upgrade item hides once the user is premium.
        assertFalse(list.getToolbar().getMenu().findItem(R.id.RV_Menu_Upgrade).isVisible());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.RV_Menu_Settings));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertTrue(settings.getBooleanExtra(PREMIUM, false));
        Settings premium = Robolectric.buildActivity(Settings.class, settings).setup().get();
        idle();
        // A settings screen opened as premium never creates a banner, and its ad view is gone.
        assertNull(premium.bannerAd);
        assertEquals(View.GONE, premium.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void bannerLoadsMakesRoomAndComesBackWithTheNetwork() {
        Application app = Device.ready();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.adView).getVisibility());
        // While the banner shows, the scroll view's bottom margin equals the ad padding.
        assertEquals(settings.getResources().getDimensionPixelSize(R.dimen.admob_padding), bottomMargin(settings.scrollView));

        RingtoneManager list = Robolectric.buildActivity(RingtoneManager.class).setup().get();
        // The list starts without a banner; the connectivity broadcast below makes it load one.
        assertNull(list.bannerAd);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(View.VISIBLE, list.bannerAd.getVisibility());
        assertEquals(list.getResources().getDimensionPixelSize(R.dimen.admob_padding), bottomMargin(list.coordinatorLayout));
    }

    @Test
    public void bannerLoadedForAPremiumUserIsTornDown() {
        // The screen is only created at this point, and the banner already exists.
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).create();
        Settings settings = controller.get();
        assertNotNull(settings.bannerAd);
        // Premium is set between create and resume, so the existing banner must be removed later.
        settings.setPremium(true);
        controller.start().resume().visible();
        idle();
        assertNull(settings.bannerAd);
        assertEquals(View.GONE, settings.findViewById(R.id.adView).getVisibility());
        // Removing the banner also gives back the reserved margin.
        assertEquals(0, bottomMargin(settings.scrollView));
    }

    @Test
    public void interstitialShowsOnReturnAndThenOnTheCadence() throws Exception {
        Device.ready();
        ActivityController<Contact> controller = Robolectric.buildActivity(Contact.class).setup();
        Contact contact = controller.get();
        // Waits for the contact rows, which load off the main thread.
        Device.waitFor(() -> contact.contactsList.getChildCount() > 0);
        contact.contactsList.getChildAt(0).performClick();
        controller.pause().resume();
        // Returning to the screen after opening a contact counts as the first show.
        assertEquals(1, contact.adShowCount);
        StringBuilder shown = new StringBuilder();
        for (int call = 2; call <= 11; call++) {
            // Idling before each call lets main-thread work from the previous call finish, so each
            // letter reflects only the current call.
            idle();
            contact.maybeShowInterstitial();
            // The test reads an interstitial that is loading right after the call as a show and
            // records x; otherwise it records -.
            shown.append(contact.interstitialAd.isLoading() ? 'x' : '-');
        }
        // Calls 2 to 11: shows on 5, 6, 10 and 11.
        assertEquals("---xx---xx", shown.toString());
    }
}
