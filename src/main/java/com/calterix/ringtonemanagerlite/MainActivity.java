package com.calterix.ringtonemanagerlite;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.os.Bundle;

import app.media.SettingsStore;
import app.util.DeviceUtils;

/**
 * A launcher that only routes to the intro or the ringtone manager.
 */
public class MainActivity extends AppCompatActivity {
	/**
	 * Launch the Intro activity or go straight to the ringtone manager
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Runtime permissions are supported
		if (DeviceUtils.supportsRuntimePermissions()) {
			//If user hasn't launched the app previously
			if (!SettingsStore.getAllowAccess(getApplicationContext())) startActivity(new Intent("com.calterix.ringtonemanagerlite.Intro"));
			else startActivity(new Intent("com.calterix.ringtonemanagerlite.RingtoneManager"));
		}
		//Runtime permissions are not supported
		else startActivity(new Intent("com.calterix.ringtonemanagerlite.RingtoneManager"));
	}
	@Override
	public void onPause() {
		super.onPause();
		// Finished once the target screen covers it, so it never stays on the back stack.
		finish();
	}
}
