/*
 * Wraps the billing client for the one upgrade product. init creates the client and reads
 * ownership, resume reads it again, and release drops both the client and the menu item. refresh
 * is the only place premium changes: it turns the banner off and syncs the Upgrade item that
 * handleMenuItem stored.
 */
package app.ui;

import android.view.MenuItem;

import com.appcoins.sdk.billing.AppcoinsBilling;
import com.calterix.ringtonemanagerlite.R;

/**
 * Purchase helper behind the Upgrade item. The store's answer for the upgrade decides premium: the
 * ads go and the Upgrade item hides once it is owned.
 */
public class AdManager {

    public static final String UPGRADE_SKU = "rv_premium_upgrade";

    public BaseActivity activity;
    public AppcoinsBilling billing;
    public MenuItem upgradeItem;
    public boolean premium = false;

    public AdManager(BaseActivity activity) {
        this.activity = activity;
    }

    public void init() {
        billing = new AppcoinsBilling();
        refresh();
    }

    public boolean isPremium() {
        return premium;
    }

    /**
     * A refused purchase leaves the user unpaid and says so.
     */
    public void startUpgrade() {
        // The client is created on demand, so an upgrade started after release still works.
        if (billing == null)
            init();
        // When the user is already premium nothing happens; otherwise a false result from the
        // launch shows the snackbar.
        if (!premium && !billing.launchPurchase(activity, UPGRADE_SKU))
            activity.showSnackbar(R.string.upgrade_not_available);
    }

    public void handleMenuItem(MenuItem item) {
        upgradeItem = item;
        item.setVisible(!premium);
    }

    /**
     * A purchase finished in the store shows here when the screen comes back.
     */
    public void resume() {
        if (billing != null)
            refresh();
    }

    public void release() {
        billing = null;
        upgradeItem = null;
    }

    /**
     * Needs billing to be set, so init must run first. It never turns the banner back on when
     * ownership reads false.
     */
    public final void refresh() {
        premium = billing.isOwned(UPGRADE_SKU);
        if (premium)
            activity.setBannerEnabled(false);
        // The item stays null until handleMenuItem runs, for example before the menu is built.
        if (upgradeItem != null)
            upgradeItem.setVisible(!premium);
    }
}
