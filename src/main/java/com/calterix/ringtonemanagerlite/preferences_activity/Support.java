/*
 * Shows the support fragment inside the shared preference layout, under a toolbar titled with the
 * support string. The up button closes the screen, and other menu items fall through with false.
 */
package com.calterix.ringtonemanagerlite.preferences_activity;

import android.os.Bundle;
import android.view.MenuItem;

import app.ui.BaseActivity;
import app.ui.fragment.SupportFragment;

import com.calterix.ringtonemanagerlite.R;

public class Support extends BaseActivity {

    @Override
    public void performAction() {
        // Nothing to do on this screen.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference_layout);
        setupToolbar(0, getString(R.string.preferences_support), true, false);

        // replace swaps in a new SupportFragment each time onCreate runs, including after the
        // activity is recreated.
        getFragmentManager().beginTransaction().replace(R.id.RV_FrameLayout,
                new SupportFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }
}
