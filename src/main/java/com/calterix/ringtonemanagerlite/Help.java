/*
 * Shows a help page from the app's assets in a WebView, choosing the page by the device's primary
 * language, with a banner unless the premium extra is set.
 */
package com.calterix.ringtonemanagerlite;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import app.ui.AdStateListener;
import app.ui.BaseActivity;
import app.util.DeviceUtils;

/**
 * <h1>Help</h1>
 * Help section of the application
 */
public class Help extends BaseActivity implements AdStateListener {
    public WebView webView;


    /**
     * Maps the primary locale's language to one of the help pages. For example, "ta" gives "ta"
     * and loads index_ta.html, while "fr" falls to "en" and loads index_en.html.
     */
    public final String getLanguageCode(){
        String languageCode;
        // From Nougat on, the first entry of the locale list is used; before that, the single
        // configuration locale.
        if(DeviceUtils.isAtLeastNougat()){
            languageCode = getResources().getConfiguration().getLocales().get(0).getLanguage();
        }else {
            languageCode = getResources().getConfiguration().locale.getLanguage();
        }
        switch (languageCode){
            case "hi-rIN":
            case "hi":
                languageCode = "hi";
                break;
            case "kn-rIN":
            case "kn":
                languageCode = "kn";
                break;
            case "ta-rIN":
            case "ta":
            case "ta-rLK":
            case "ta-rMY":
            case "ta-rSG":
                languageCode = "ta";
                break;
            default:
                languageCode = "en";
        }
        return languageCode;
    }
    /**
     * <p>Nothing to do here; the help page is static.</p>
     */
    @Override
    public void performAction() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        setupToolbar(0,getString(R.string.help),true,false);
        premium = getIntent().getBooleanExtra("com.calterix.ringtonemanagerlite.transition",false);
        adStateListener = this;
        webView = findViewById(R.id.RV_WebView);
        // The page is loaded from the app's assets folder by the language code, so each supported
        // code needs a matching index file there.
        webView.loadUrl("file:///android_asset/help/index_" + getLanguageCode() +".html");
        registerNetworkReceiver();
        setBannerEnabled(!premium);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }

    /**
     * Shifts the WebView by the padding dimension while the banner is open and back to 0 when it
     * closes.
     */
    @Override
    public void onAdStatus(boolean open) {
        if(open)
            setViewOffset(getResources().getDimensionPixelSize(R.dimen.admob_padding),webView,false);
        else
            setViewOffset(0,webView,false);
    }
}
