/*
 * Shows the about screen. When a text view on it is tapped, it opens a dialog whose WebView shows
 * the license page bundled in the app's assets. Links tapped in that page are not followed inside
 * the dialog: one of two WebViewClients hands each link to another app with an ACTION_VIEW intent
 * and returns true. The request-based client is used where DeviceUtils reports support, and the
 * string-based client otherwise.
 */
package com.calterix.ringtonemanagerlite.preferences_activity;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import app.util.DeviceUtils;

import com.calterix.ringtonemanagerlite.R;

public class About extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // White status bar where the platform allows coloring it.
        if (DeviceUtils.supportsStatusBarColor()) {
            getWindow().setStatusBarColor(Color.WHITE);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        AppCompatTextView textView = findViewById(R.id.RV_TextView2);
        textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A new WebView and dialog are built on each tap, and the OK button only dismisses
                // the dialog.
                WebView webView = new WebView(About.this);
                webView.loadUrl("file:///android_asset/opensource_license.html");

                // The request-based override exists only from Android N, so older platforms need
                // the string-based client.
                if (DeviceUtils.isWebResourceRequestSupported()) {
                    webView.setWebViewClient(requestUrlClient);
                } else {
                    webView.setWebViewClient(legacyUrlClient);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(About.this);
                builder.setTitle(R.string.open_source_license);
                builder.setView(webView);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
    }

    public WebViewClient requestUrlClient = new WebViewClient() {

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
            startActivity(intent);
            // Returning true stops the WebView from loading the link itself.
            return true;
        }
    };

    public WebViewClient legacyUrlClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Same hand-off, for platforms that call only the string overload.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
        }
    };
}
