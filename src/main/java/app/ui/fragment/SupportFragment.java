/*
 * Builds a preference screen only from the support XML resource and adds no behaviour beyond
 * loading it.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.calterix.ringtonemanagerlite.R;

/**
 * Where help is: each entry's intent is in the XML.
 */
public class SupportFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.support);
    }
}
