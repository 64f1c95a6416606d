/*
 * Shared base for the app's screens: it runs permission and write-settings requests, shows banner
 * and interstitial ads to non-premium users, and sets default ringtones. Permission results arrive
 * in onRequestPermissionsResult and the write-settings return arrives in onActivityResult; a grant
 * ends in the subclass's performAction, and a denial opens a rationale dialog whose buttons
 * PermissionDialogListener wires. Premium status comes from purchaseHelper once it exists,
 * otherwise from the premium field, and it gates the banner, interstitial reloads and the network
 * receiver. registerNetworkReceiver must run before onStart for onStart and onStop to register the
 * receiver, and showSnackbar stays silent until setSnackbarContainer is called.
 */
package app.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.media.MediaQuery;
import app.media.SettingsStore;
import app.util.DeviceUtils;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.calterix.ringtonemanagerlite.Contact;
import com.calterix.ringtonemanagerlite.Help;
import com.calterix.ringtonemanagerlite.R;
import com.calterix.ringtonemanagerlite.services.RVRingtoneManagerLiteService;
import com.calterix.ringtonemanagerlite.view.ExpandableSearchView;

import java.util.Iterator;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {
    static {
        // Runs once when the class loads, before any subclass instance exists, so every screen can
        // inflate vector drawables from resources through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Permission groups passed to requestPermissionsCompat and to the rationale dialog; the
     * two-entry storage and contacts groups match the grantResults[0] and [1] checks in
     * onRequestPermissionsResult.
     */
    public static final String[] storagePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] phonePermissions = new String[]{Manifest.permission.READ_PHONE_STATE};
    public static final String[] contactPermissions = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    public static final String[] audioPermissions = new String[]{Manifest.permission.RECORD_AUDIO};
    /**
     * Union of the four groups above, re-checked as a whole when REQUEST_ALL_PERMISSIONS comes
     * back.
     */
    public static final String[] allPermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.RECORD_AUDIO};
    /**
     * These codes are matched in onActivityResult and onRequestPermissionsResult, so they must
     * stay distinct.
     */
    protected static final int REQUEST_EXTERNAL_STORAGE = 1;
    protected static final int REQUEST_READ_WRITE_CONTACTS = 2;
    protected static final int REQUEST_ALL_PERMISSIONS = 15;
    protected static final int OVERLAY_REQUEST = 4;
    /**
     * Used only to start the invite screen; onActivityResult acts on OVERLAY_REQUEST alone, so an
     * invite result is not handled.
     */
    private static final int REQUEST_INVITE = 21;
    protected static final int REQUEST_RECORDING = 5;
    /**
     * Intent extra key that carries isPremium() to each screen started from here.
     */
    protected static final String PREMIUM_TRANSITION = "com.calterix.ringtonemanagerlite.transition";
    /**
     * Default-preferences key read by updateRingtoneService; true stops the service, while false
     * or absent starts it.
     */
    protected static final String DISABLE_ADVANCE_RINGTONE_OPTION = "rv_disable_advance_ringtone";
    public BroadcastReceiver networkReceiver;
    public IntentFilter networkFilter;
    /**
     * Records whether onStart actually registered networkReceiver, so onStop unregisters only in
     * that case and only once.
     */
    public boolean networkRegistered = false;
    public Toolbar toolbar;
    /**
     * Request code of the action waiting on a grant, or -1; set by setRingtoneOrRequest and by the
     * record-audio menu item before they ask.
     */
    public int pendingRequest = -1;
    /**
     * Ringtone saved while write-settings access is requested; a type of -1 means none is pending.
     */
    public String pendingRingtoneId = null;
    public int pendingRingtoneType = -1;
    /**
     * Counter driving the skip cycle in maybeShowInterstitial; 0 means the next call tries to show
     * an ad.
     */
    public int adShowCount = 0;
    /**
     * Fallback premium flag, read by isPremium only while purchaseHelper is null.
     */
    public boolean premium = false;
    public AdView bannerAd;
    public InterstitialAd interstitialAd;
    /**
     * Told false when the banner fails or is removed, and true when it loads for a non-premium
     * user; may be null.
     */
    public AdStateListener adStateListener;
    public ExpandableSearchView searchView;
    public ShimmerFrameLayout shimmerLayout;
    /**
     * Created lazily by the upgrade menu item; once set, isPremium asks it, and it gets resume and
     * release calls from the lifecycle.
     */
    public AdManager purchaseHelper;
    /**
     * Anchor view for showSnackbar; messages are dropped while it is null.
     */
    public ViewGroup snackbarContainer;
    /**
     * Runs the action a grant unblocked: called after a permission group is granted, after
     * write-settings access is granted, and directly when recording is already allowed or the
     * device predates runtime permissions.
     */
    public abstract void performAction();

    /**
     * Attached only to the banner, each time toggleBanner starts a new load.
     */
    public AdListener adListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            if (adStateListener != null)
                adStateListener.onAdStatus(false);

        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // A banner that finishes loading after the user became premium is torn down instead of
            // reported; any exception from that teardown is ignored.
            if (isPremium()) {
                try {
                    setBannerEnabled(false);
                } catch (Exception ignored) {

                }
            } else if (adStateListener != null)
                adStateListener.onAdStatus(true);

        }
    };

    @TargetApi(Build.VERSION_CODES.M)
    public void requestWriteSettings() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The package: URI opens the settings page for this app only; the user's choice comes back
        // through onActivityResult with OVERLAY_REQUEST.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, OVERLAY_REQUEST);
    }

    /**
     * Static so any Context can call it; the flag is read from the application context's default
     * preferences.
     */
    public static void updateRingtoneService(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        if (!preferences.getBoolean(DISABLE_ADVANCE_RINGTONE_OPTION, false)) {
            // Oreo and later need startForegroundService to start a service while the app may be
            // in the background.
            if (DeviceUtils.isOreoOrLater())
                context.startForegroundService(new Intent(context.getApplicationContext(), RVRingtoneManagerLiteService.class));
            else
                context.startService(new Intent(context.getApplicationContext(), RVRingtoneManagerLiteService.class));
        } else
            context.stopService(new Intent(context.getApplicationContext(), RVRingtoneManagerLiteService.class));
    }

    /**
     * Only builds the filter and receiver; registration happens in onStart, so this must run
     * before onStart for network changes to be watched.
     */
    public void registerNetworkReceiver() {
        networkFilter = new IntentFilter();
        networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = manager != null ? manager.getActiveNetworkInfo() : null;
                // Only turns the banner on; losing the connection leaves it as it is, and premium
                // users never get it re-enabled here.
                if (activeNetwork != null && activeNetwork.isConnected() && !isPremium())
                    setBannerEnabled(true);
            }
        };
    }

    /**
     * Trace from 0: a loaded ad is shown and the count becomes 1; the next three calls only raise
     * it to 2, 3 and 4; at 4 a show is tried again and the count, now above 3, resets to 0. If no
     * ad is loaded at 0, the count stays 0 and the next call tries again.
     */
    public void maybeShowInterstitial() {
        // The interstitial is tried on the first call, then skipped for the next few calls
        if (adShowCount != 0 && adShowCount <= 3)
            adShowCount++;
        else {
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
                adShowCount++;
            }
            if (adShowCount > 3)
                adShowCount = 0;
        }
    }

    public void openContactPicker() {
        // Passes two true flags and the current premium state as extras to the contact screen.
        Intent contacts = new Intent(BaseActivity.this, Contact.class);
        contacts.putExtra("open_advance_ringtone_system", true);
        contacts.putExtra("display_default_contact", true);
        contacts.putExtra(PREMIUM_TRANSITION, isPremium());
        startActivity(contacts);
    }

    /**
     * Writes the offset into the view's existing layout params as a top or bottom margin when they
     * support margins; otherwise it falls back to padding, which also zeroes the other three
     * padding sides. Example: setViewOffset(24, v, true) on a child of a FrameLayout sets
     * topMargin to 24.
     */
    public void setViewOffset(int margin, View view, boolean isTopMargin) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            if (isTopMargin)
                ((ViewGroup.MarginLayoutParams) params).topMargin = margin;
            else
                ((ViewGroup.MarginLayoutParams) params).bottomMargin = margin;
        } else {
            if (isTopMargin)
                view.setPadding(0, margin, 0, 0);
            else
                view.setPadding(0, 0, 0, margin);
        }
    }

    /**
     * Requires a toolbar with id RV_Toolbar in the current layout, and a logo of 0 means none.
     * isDisplayTitle sets the up-button flag, and isHomeAsUp then forces it on with the menu icon
     * as the indicator.
     */
    public void setupToolbar(@DrawableRes int logo, String title, boolean isDisplayTitle, boolean isHomeAsUp) {
        toolbar = findViewById(R.id.RV_Toolbar);
        if (logo != 0)
            toolbar.setLogo(logo);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(isDisplayTitle);
        if (isHomeAsUp) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // home-as-up indicator drawable
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
        }
    }

    /**
     * Any type other than alarm or notification, including combined or unknown values, is reported
     * with the ringtone message.
     */
    public final void showSetDefaultResult(int defaultType, boolean success) {
        if (success) {
            if (defaultType == RingtoneManager.TYPE_ALARM)
                showSnackbar(R.string.success_set_default_alarm);
            else if (defaultType == RingtoneManager.TYPE_NOTIFICATION)
                showSnackbar(R.string.success_set_default_notification);
            else
                showSnackbar(R.string.success_set_default_ringtone);
        } else {
            if (defaultType == RingtoneManager.TYPE_ALARM)
                showSnackbar(R.string.unable_to_set_as_default_alarm);
            else if (defaultType == RingtoneManager.TYPE_NOTIFICATION)
                showSnackbar(R.string.unable_to_set_as_default_notification);
            else
                showSnackbar(R.string.unable_to_set_as_default_ringtone);
        }
    }

    public void closeCursor(Cursor cursor) {
        // Null and already-closed cursors are skipped, so this can run on any cleanup path.
        if (cursor != null && !cursor.isClosed())
            cursor.close();
    }

    public void showSnackbar(@StringRes int message) {
        if (snackbarContainer != null)
            Snackbar.make(snackbarContainer, message, Snackbar.LENGTH_SHORT).show();
    }

    public void setSnackbarContainer(ViewGroup container) {
        snackbarContainer = container;
    }

    /**
     * On Marshmallow and later, writing the default needs write-settings access. With access, the
     * ringtone is applied only for a non-null id and a type of 0 or more. Without it, the id and
     * type are saved, pendingRequest becomes OVERLAY_REQUEST and the settings page opens, after
     * which onActivityResult calls performAction. Earlier versions apply at once without those
     * checks.
     */
    public void setRingtoneOrRequest(String id, int ringtoneType) {
        if (DeviceUtils.isMarshmallowOrLater()) {
            if (canWriteSettings()) {
                if (id != null && ringtoneType > -1)
                    applyRingtone(id, ringtoneType);
            } else {
                pendingRingtoneId = id;
                pendingRingtoneType = ringtoneType;
                pendingRequest = OVERLAY_REQUEST;
                requestWriteSettings();
            }
        } else {
            applyRingtone(id, ringtoneType);
        }
    }

    public final boolean isFirebaseTestLab() {
        // Reads a system setting string; Boolean.valueOf gives true only for "true" in any letter
        // case, and false for null or any other text.
        String test = android.provider.Settings.System.getString(getContentResolver(), "firebase.test.lab");
        return Boolean.valueOf(test);
    }

    /**
     * Does nothing inside Test Lab or when isLoad is false. Each call makes a new InterstitialAd
     * that replaces the field, and its close listener requests the next ad unless one is already
     * loading or loaded, or the user is premium.
     */
    public void loadInterstitialAd(boolean isLoad, String adUnitId) {
        if (!isFirebaseTestLab()) {
            if (!isLoad)
                return;
            MobileAds.initialize(BaseActivity.this);
            interstitialAd = new InterstitialAd(BaseActivity.this);
            interstitialAd.setAdUnitId(adUnitId);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    if (!interstitialAd.isLoading() && !interstitialAd.isLoaded() && !isPremium()) {
                        AdRequest newRequest = new AdRequest.Builder().build();
                        interstitialAd.loadAd(newRequest);
                    }
                }

            });
            // Starts the first load so that maybeShowInterstitial can find an ad ready later.
            if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
                AdRequest request = new AdRequest.Builder().build();
                interstitialAd.loadAd(request);
            }
        }
    }

    public void requestPermissionsCompat(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    /**
     * The builder gets null button handlers here; PermissionDialogListener attaches the real ones
     * when the dialog shows, so Allow can retry without closing the dialog.
     */
    public void showPermissionRationale(String[] permissions, @StringRes int rationale, int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
        builder.setTitle(R.string.alert);
        builder.setMessage(rationale);
        builder.setPositiveButton(R.string.allow, null);
        builder.setNegativeButton(R.string.disallow, null);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new PermissionDialogListener(this, dialog, requestCode, permissions));
        dialog.show();
    }

    /**
     * Stops at the first permission that is not granted; an empty array returns true.
     */
    public boolean hasPermissions(final String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    public final void applyRingtone(String id, int ringtoneType) {
        // Appends the id as the last path segment of the media audio URI, makes it the system
        // default for ringtoneType, and reports the outcome through showSetDefaultResult.
        Uri ringtoneUri = Uri.withAppendedPath(MediaQuery.AUDIO_URI, String.valueOf(id));
        if (ringtoneUri != null) {
            RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), ringtoneType, ringtoneUri);
            showSetDefaultResult(ringtoneType, true);
        } else
            showSetDefaultResult(ringtoneType, false);
    }

    /**
     * Enabling while premium falls into the teardown branch. Enabling loads only when no banner is
     * held, so repeated calls don't issue new requests. Teardown pauses, hides and destroys the
     * banner, drops the reference so a later enable looks it up again, and tells adStateListener
     * false.
     */
    public final void toggleBanner(boolean enable) {
        if (enable && !isPremium()) {
            // Needs a view with id adView in the layout; without one, nothing is shown.
            if (bannerAd == null) {
                bannerAd = findViewById(R.id.adView);
                if (bannerAd != null) {
                    bannerAd.setVisibility(View.VISIBLE);
                    bannerAd.setAdListener(adListener);
                    AdRequest request = new AdRequest.Builder().build();
                    bannerAd.loadAd(request);
                }
            }
        } else {
            if (bannerAd != null) {
                bannerAd.pause();
                bannerAd.setVisibility(View.GONE);
                bannerAd.destroy();
                bannerAd = null;
            }
            if (adStateListener != null)
                adStateListener.onAdStatus(false);
        }
    }

    /**
     * Both storage permissions must be granted, while the contacts check below needs read access
     * only.
     */
    public boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasContactsPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean canWriteSettings() {
        return Settings.System.canWrite(this);
    }

    /**
     * The value is returned straight from onOptionsItemSelected; the search item returns false
     * after expanding the search view.
     */
    public boolean handleMenuItem(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.RV_Menu_Search:
                if (searchView != null)
                    searchView.expand();
                return false;
            case R.id.RV_Menu_Upgrade:
                // Created on first use; from then on isPremium asks this helper.
                if (purchaseHelper == null)
                    purchaseHelper = new AdManager(this);
                purchaseHelper.startUpgrade();
                return true;
            case R.id.RV_Menu_Settings:
                intent = new Intent(this, com.calterix.ringtonemanagerlite.Settings.class);
                intent.putExtra(PREMIUM_TRANSITION, isPremium());
                startActivity(intent);
                return true;
            case R.id.RV_Menu_Help:
                intent = new Intent(this, Help.class);
                intent.putExtra(PREMIUM_TRANSITION, isPremium());
                startActivity(intent);
                return true;
            case R.id.RV_Menu_Set_Advance_Ringtone:
                openContactPicker();
                return true;
            case R.id.RV_Menu_Invite:
                showShareDialog();
                return true;
            case R.id.RV_Menu_Record_Audio:
                // Set before the permission check, so performAction sees a recording request
                // whichever branch runs.
                pendingRequest = REQUEST_RECORDING;
                if (DeviceUtils.isMarshmallowOrLater()) {
                    // Needs both the record and write-storage grants. The request lists
                    // RECORD_AUDIO first, so its result lands in the general REQUEST_RECORDING
                    // branch of onRequestPermissionsResult rather than the phone-state one.
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED) {
                        performAction();
                    } else
                        requestPermissionsCompat(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_RECORDING);
                } else
                    performAction();
                return true;
            case R.id.RV_Menu_Sort_Default:
                // Stores the sort order, then re-queries through the concrete ringtone screen; the
                // cast throws ClassCastException if another subclass handles these menu items.
                SettingsStore.setAudioSortBy(getApplicationContext(), AudioColumns.TITLE_KEY);
                ((com.calterix.ringtonemanagerlite.RingtoneManager) BaseActivity.this).queryRingtones(null);
                return true;
            case R.id.RV_Menu_Sort_Desc:
                // Same as the default sort but ordered by title, descending; the ascending item
                // below differs only in direction.
                SettingsStore.setAudioSortBy(getApplicationContext(), AudioColumns.TITLE + " DESC");
                ((com.calterix.ringtonemanagerlite.RingtoneManager) BaseActivity.this).queryRingtones(null);
                return true;
            case R.id.RV_Menu__Sort_Asc:
                SettingsStore.setAudioSortBy(getApplicationContext(), AudioColumns.TITLE + " ASC");
                ((com.calterix.ringtonemanagerlite.RingtoneManager) BaseActivity.this).queryRingtones(null);
                return true;
            default:
                return false;
        }
    }

    public void handleBillingItem(MenuItem menuItem) {
        // Does nothing until the upgrade item has created purchaseHelper.
        if (purchaseHelper != null) {
            purchaseHelper.handleMenuItem(menuItem);
        }
    }

    /**
     * Entry point used by the ad listener and the network receiver; all the logic lives in
     * toggleBanner.
     */
    public void setBannerEnabled(boolean isEnabled) {
        toggleBanner(isEnabled);
    }

    public int getItemBackground() {
        if (DeviceUtils.isLollipopOrLater())
            return R.drawable.item_background_light;
        return R.drawable.abc_item_background_holo_light;
    }

    /**
     * Compares the full class name with every running service the ActivityManager reports; returns
     * false if the manager or the list is unavailable.
     */
    public boolean isServiceRunning(String serviceName) {
        boolean serviceRunning = false;
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> l = am != null ? am.getRunningServices(Integer.MAX_VALUE) : null;
        if (l != null) {
            Iterator<ActivityManager.RunningServiceInfo> i = l.iterator();
            while (i.hasNext()) {
                ActivityManager.RunningServiceInfo runningServiceInfo = i.next();
                if (serviceName.equals(runningServiceInfo.service.getClassName())) {
                    serviceRunning = true;
                    break;
                }
            }
        }
        return serviceRunning;
    }

    public void setPremium(boolean isPremium) {
        premium = isPremium;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the write-settings return is handled. canWriteSettings confirms access was actually
        // granted before the deferred action runs, whatever resultCode says.
        if (requestCode == OVERLAY_REQUEST && canWriteSettings())
            performAction();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates the analytics instance and starts the ads SDK for every screen before any ad is
        // loaded.
        FirebaseAnalytics.getInstance(this);
        MobileAds.initialize(this);
    }

    @Override
    public void onDestroy() {
        // Frees the banner and the purchase helper before the activity is torn down.
        if (bannerAd != null)
            bannerAd.destroy();
        if (purchaseHelper != null)
            purchaseHelper.release();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuItem(item);
    }

    @Override
    public void onPause() {
        // The banner pauses with the screen and resumes in onResume.
        if (bannerAd != null)
            bannerAd.pause();
        super.onPause();
    }

    /**
     * Storage and contacts need both results granted, and recording every permission it asked
     * for. A denial shows a rationale whose Allow button re-requests the same group. The length
     * checks skip results that arrive empty.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_EXTERNAL_STORAGE && grantResults.length >= 2) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                performAction();
            else
                showPermissionRationale(storagePermissions, R.string.read_write_permission, REQUEST_EXTERNAL_STORAGE);
        } else if (requestCode == REQUEST_READ_WRITE_CONTACTS && grantResults.length >= 2) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                performAction();
            else
                showPermissionRationale(contactPermissions, R.string.read_write_contact_permission, REQUEST_READ_WRITE_CONTACTS);
        } else if (requestCode == REQUEST_RECORDING && grantResults.length >= 1 && Manifest.permission.READ_PHONE_STATE.equals(permissions[0])) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                performAction();
            else
                showPermissionRationale(phonePermissions, R.string.phone_state_permission, REQUEST_RECORDING);
        } else if (requestCode == REQUEST_RECORDING && grantResults.length >= 1) {
            // Re-checks the requested names against the current grant state instead of reading
            // grantResults, so all of them must now be granted.
            if (hasPermissions(permissions))
                performAction();
            else
                showPermissionRationale(permissions, R.string.audio_record_permission, REQUEST_RECORDING);
        } else if (requestCode == REQUEST_ALL_PERMISSIONS) {
            if (hasPermissions(allPermissions))
                performAction();
            else
                showPermissionRationale(allPermissions, R.string.permission_needed_to_access, REQUEST_ALL_PERMISSIONS);
        }
    }

    @Override
    public void onResume() {
        if (bannerAd != null)
            bannerAd.resume();
        // Resumes what onPause paused, and the purchase helper too if it exists.
        if (purchaseHelper != null)
            purchaseHelper.resume();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Fragments are not restored from the saved state
        outState.remove("android:support:fragments");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers only when registerNetworkReceiver has built the receiver and the user is not
        // premium.
        if (networkReceiver != null) {
            if (!isPremium()) {
                registerReceiver(networkReceiver, networkFilter);
                networkRegistered = true;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters what onStart registered, even if the user became premium in between.
        if (networkReceiver != null) {
            if (networkRegistered) {
                unregisterReceiver(networkReceiver);
                networkRegistered = false;
            }
        }
    }

    public boolean isPremium() {
        // Once a purchase helper exists, its answer overrides the premium field.
        if (purchaseHelper != null)
            return purchaseHelper.isPremium();
        return premium;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void showShimmer() {
        // Requires a view with id RV_ShimmerLayout in the current layout; the view found is kept
        // in shimmerLayout.
        shimmerLayout = findViewById(R.id.RV_ShimmerLayout);
        shimmerLayout.startShimmer();
    }

    public final void invite() {
        // Builds an app-invite intent with a deep link and localized texts; if no activity can
        // handle it, the exception is swallowed and nothing is shown.
        Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.rv_menu_invite_friends))
                .setDeepLink(Uri.parse("https://app.example/invite"))
                .setMessage(getString(R.string.invite_message))
                .setCallToActionText(getString(R.string.click_to_try))
                .build();
        try {
            startActivityForResult(intent, REQUEST_INVITE);
        } catch (ActivityNotFoundException ignored) {


        }
    }

    public final void showShareDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
        builder.setTitle(R.string.invite_through);
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Item 0 starts the app invite. Any other item sends the invite text and link as plain
        // text to one fixed messaging app's package, and falls back to the app invite when that
        // launch throws, for example when the app is not installed.
        builder.setItems(R.array.rv_invite_through, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == 0)
                    invite();
                else {
                    try {
                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_message) + "Link: https://app.example/invite");
                        share.setType("text/plain");
                        share.setPackage("com.whatsapp");
                        startActivity(share);
                    } catch (Exception e) {
                        e.printStackTrace();
                        invite();
                    }
                }
            }
        });
        builder.create().show();
    }


}
