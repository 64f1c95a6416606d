/*
 * Stand-in for the AppCoins billing SDK (not served here): there is no wallet or store on this
 * phone, so nothing is owned and every purchase is refused. Only a test may mark a product owned.
 */
package com.appcoins.sdk.billing;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public class AppcoinsBilling {

    private static final Set<String> ownedForTest = new HashSet<>();

    /**
     * For tests only: what the store would answer for this product.
     */
    public static void setOwnedForTest(String sku, boolean owned) {
        if (owned)
            ownedForTest.add(sku);
        else
            ownedForTest.remove(sku);
    }

    public boolean isOwned(String sku) {
        return ownedForTest.contains(sku);
    }

    /**
     * Returns whether the purchase flow started; without a wallet it never does.
     */
    public boolean launchPurchase(Activity activity, String sku) {
        return false;
    }
}
