/*
 * Shows a settings menu of three entries, ringtone settings, support and about, through
 * SettingsMenuAdapter, from title and icon resource arrays. The premium flag comes from the
 * launching intent's extra, and it decides whether the banner is enabled. Ad status changes shift
 * the scroll view by the ad padding.
 */
package com.calterix.ringtonemanagerlite;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.AdStateListener;
import app.ui.BaseActivity;
import app.ui2.SettingsMenuAdapter;

public class Settings extends BaseActivity implements AdStateListener {

    public NestedScrollView scrollView;

    @Override
    public void performAction() {
        // Not implemented
    }

    @Override
    public void onAdStatus(boolean status) {
        // true offsets the scroll view by the admob_padding dimension, and false resets the offset
        // to zero.
        if (status) {
            // Set the margin offset
            setViewOffset(getResources().getDimensionPixelSize(R.dimen.admob_padding), scrollView, false);
        } else {
            // Reset the view
            setViewOffset(0, scrollView, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        // Setup toolbar
        setupToolbar(0, getString(R.string.rv_menu_settings), true, false);
        // Menu items and icons
        int[] titles = {R.string.preferences_ringtone_Settings, R.string.preferences_support, R.string.preferences_about};
        // titles and icons are matched by index, so both arrays must keep the same length and
        // order.
        int[] icons = {R.drawable.ic_settings_ringtone, R.drawable.ic_settings_support, R.drawable.ic_settings_about};
        // A missing extra reads as false, which leaves the banner enabled.
        premium = getIntent().getBooleanExtra("com.calterix.ringtonemanagerlite.transition", false);
        adStateListener = this;
        scrollView = findViewById(R.id.RV_Nested_ScrollView);
        registerNetworkReceiver();
        // Set ad enabled
        setBannerEnabled(!premium);
        // Configure settings activity
        RecyclerView recyclerView = findViewById(R.id.RV_RecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Set the adapter
        recyclerView.setAdapter(new SettingsMenuAdapter(titles, icons, this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        // Items other than home return false instead of reaching super, so they are not handled
        // here.
        return false;
    }
}
