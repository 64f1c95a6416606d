/*
 * Checks the Settings list and the preference screens it leads to. Each row starts its screen, and
 * Support's entries open Help and a mail composer. About shows an open-source licence page whose
 * links open outside the app, and Help loads a page that follows the UI language. Each started
 * intent is taken from the shadow application and, for the rows, used to build the screen it
 * names, so that screen must also start.
 */
package com.calterix.ringtonemanagerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calterix.ringtonemanagerlite.preferences_activity.About;
import com.calterix.ringtonemanagerlite.preferences_activity.RingtoneSettings;
import com.calterix.ringtonemanagerlite.preferences_activity.Support;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;



@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Test
    public void settingsRowsOpenTheirScreens() {
        Application app = RuntimeEnvironment.getApplication();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        RecyclerView rows = settings.findViewById(R.id.RV_RecyclerView);
        Class<?>[] screens = {RingtoneSettings.class, Support.class, About.class};
        // Row order is fixed: child i of the list opens screens[i].
        for (int i = 0; i < screens.length; i++) {
            rows.getChildAt(i).findViewById(R.id.RV_ConstraintLayout).performClick();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Building the screen from the started intent checks that it sets up with whatever the
            // row passed.
            Robolectric.buildActivity((Class<android.app.Activity>) screens[i], started).setup();
        }
    }

    @Test
    public void supportEntriesOpenHelpAndMail() {
        Application app = RuntimeEnvironment.getApplication();
        Support support = Robolectric.buildActivity(Support.class).setup().get();
        // The entries live in a framework PreferenceFragment inside RV_FrameLayout, shown as the
        // ListView at android.R.id.list.
        PreferenceFragment fragment = (PreferenceFragment) support.getFragmentManager().findFragmentById(R.id.RV_FrameLayout);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        shadowOf(list).performItemClick(0);
        assertEquals(Help.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The second entry composes mail through ACTION_SENDTO with a mailto address.
        shadowOf(list).performItemClick(1);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@app.example", mail.getDataString());
    }

    @Test
    public void aboutShowsTheLicenceAndOpensItsLinksOutside() {
        Application app = RuntimeEnvironment.getApplication();
        About about = Robolectric.buildActivity(About.class).setup().get();
        about.findViewById(R.id.RV_TextView2).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The licence WebView is the first child of the dialog's custom frame.
        WebView page = (WebView) ((android.view.ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
        assertEquals("file:///android_asset/opensource_license.html", shadowOf(page).getLastLoadedUrl());
        final Uri link = Uri.parse("https://www.apache.org/licenses/LICENSE-2.0");
        // The request is built by hand: the client gets the link as a main-frame GET with a
        // gesture and no headers.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new WebResourceRequest() {
            public Uri getUrl() { return link; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
        // The link leaves the WebView and opens through ACTION_VIEW with the same Uri.
        Intent outside = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(link, outside.getData());
    }

    @Test
    public void helpFollowsTheUiLanguage() throws Exception {
        // Each pair is a locale qualifier and the page suffix expected for it; French gets the
        // English page.
        String[][] cases = {{"hi", "hi"}, {"kn", "kn"}, {"ta", "ta"}, {"fr", "en"}, {"en", "en"}};
        for (String[] c : cases) {
            RuntimeEnvironment.setQualifiers(c[0]);
            Help help = Robolectric.buildActivity(Help.class).setup().get();
            String page = "help/index_" + c[1] + ".html";
            assertEquals("file:///android_asset/" + page, shadowOf(help.webView).getLastLoadedUrl());
            // open throws if the asset is absent, so this also checks that the page ships with the
            // app.
            assertNotNull(help.getAssets().open(page));
        }
    }
}
