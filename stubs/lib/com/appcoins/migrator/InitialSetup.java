/*
 * Stand-in for the AppCoins proof-of-attention setup (not served here): there is no wallet on
 * this phone, so starting it does nothing.
 */
package com.appcoins.migrator;

import android.app.Application;
import android.content.Context;

public class InitialSetup {

    public static void startPOA(Application application, Context context) {
    }
}
