/*
 * Stand-in for Google Mobile Ads (not served here): the callbacks an ad reports through.
 */
package com.google.android.gms.ads;

public class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
