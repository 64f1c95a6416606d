/*
 * Stand-in for the AppCoins billing SDK's wallet helper (not served here): keeps the context the
 * SDK works in.
 */
package com.appcoins.sdk.billing.helpers;

import android.content.Context;

public class WalletUtils {

    private static Context context;

    public static void setContext(Context applicationContext) {
        context = applicationContext;
    }
}
