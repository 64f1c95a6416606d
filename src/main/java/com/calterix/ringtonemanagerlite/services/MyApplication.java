/*
 * Application class that lazily creates and caches a shared Picasso image loader and the
 * RingtoneManagerDB handle, which components reach by casting getApplication(). At startup it sets
 * the WalletUtils context, calls InitialSetup.startPOA, runs the framework's onCreate, then sets
 * up Crashlytics through Fabric and installs MultiDex.
 */
package com.calterix.ringtonemanagerlite.services;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import android.graphics.Bitmap;
import android.net.Uri;

import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import com.appcoins.migrator.InitialSetup;
import com.appcoins.sdk.billing.helpers.WalletUtils;
import com.crashlytics.android.Crashlytics;
import com.calterix.ringtonemanagerlite.dbhelper.RingtoneManagerDB;

public class MyApplication extends MultiDexApplication {

    public Picasso imageLoader;
    public RingtoneManagerDB database;

    /**
     * The first call builds a loader that decodes bitmaps as RGB_565 (2 bytes per pixel instead of
     * 4) and registers it as Picasso's global instance; later calls return the cached one.
     */
    public Picasso getImageLoader() {
        if (imageLoader == null) {
            Picasso.Builder builder = new Picasso.Builder(getApplicationContext());
            builder.defaultBitmapConfig(Bitmap.Config.RGB_565);

            builder.listener(new Picasso.Listener() {
                @Override
                public void onImageLoadFailed(Picasso loader, Uri uri, Exception exception) {

                }
            });

            imageLoader = builder.build();
            Picasso.setSingletonInstance(imageLoader);
        }
        return imageLoader;
    }

    /**
     * The first call opens the database through RingtoneManagerDB.getDatabase with the application
     * context; every later call returns the same handle.
     */
    public RingtoneManagerDB getDatabase() {
        if (database == null) {
            database = RingtoneManagerDB.getDatabase(getApplicationContext());
        }

        return database;
    }

    public void launchPOA() {
        InitialSetup.startPOA(MyApplication.this, getApplicationContext());
    }

    @Override
    public void onCreate() {

        // WalletUtils gets its context before launchPOA passes this application and its context to
        // InitialSetup.
        setApplicationContextSDK();

        launchPOA();

        super.onCreate();

        Fabric.with(this, new Crashlytics());

        MultiDex.install(this);
    }

    public void setApplicationContextSDK() {
        WalletUtils.setContext(this.getApplicationContext());
    }
}
