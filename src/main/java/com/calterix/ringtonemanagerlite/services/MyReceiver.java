/*
 * Reacts only to the boot-completed broadcast and passes the decision to
 * BaseActivity.updateRingtoneService, which starts or stops the service from the saved preference.
 */
package com.calterix.ringtonemanagerlite.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.ui.BaseActivity;

/**
 * Enabled by the ringtone service. After a reboot it starts the service again, or stops it when the
 * preference disables it.
 */
public class MyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            BaseActivity.updateRingtoneService(context);
    }
}
