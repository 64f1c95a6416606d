/*
 * Lists the device's audio files from a RingtoneRepository, paged through a RingtoneViewModel and
 * delivered to onChanged, which picks either the songs adapter or an empty-state adapter. Search
 * text becomes a LIKE selection over title, album and artist, and voice results arrive in
 * onActivityResult under code 111. The recorder dialog binds MediaRecorderService, and recording
 * starts only when the binding connects. Stopping hands the file to AudioEditor under code 10, and
 * an OK result there reloads the list. onCreate sets pendingRequest to 1 and runs performAction
 * either at once or after the storage permission request, and the shared flags loaded, searching
 * and recording steer these paths.
 */
package com.calterix.ringtonemanagerlite;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.paging.PagedList;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.media.MediaQuery;
import app.media.SettingsStore;
import app.model.MediaItem;
import app.storage.StorageUtils;
import app.ui.AdManager;
import app.ui.AdStateListener;
import app.ui.BaseActivity;
import app.ui2.EmptyStateAdapter;
import app.ui2.FabScrollListener;
import app.ui2.SongsAdapter;
import app.util.DeviceUtils;
import app.viewmodel.RingtoneRepository;
import app.viewmodel.RingtoneViewModel;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.calterix.ringtonemanagerlite.services.MediaRecorderService;
import com.calterix.ringtonemanagerlite.services.RVRingtoneManagerLiteService;
import com.calterix.ringtonemanagerlite.view.ExpandableSearchView;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists device audio with search, voice search and an in-dialog recorder. Lists arrive through
 * onChanged, and deferred permission work runs in performAction.
 */
public class RingtoneManager extends BaseActivity implements ExpandableSearchView.QueryListener , AdStateListener,
        Observer<PagedList<MediaItem>>, NavigationView.OnNavigationItemSelectedListener {


    /**
     * Holds the snackbars, serves as the inflation parent of the recorder layout, and is the view
     * that onAdStatus shifts.
     */
    public CoordinatorLayout coordinatorLayout;
    public RingtoneViewModel viewModel;
    public DrawerLayout drawerLayout;
    public RingtoneRepository repository;
    /**
     * searching picks the empty-state art in onChanged, recording marks a bound recorder so that
     * only a bound connection is unbound, and enableDialogShown limits the enable-service dialog
     * to one showing per activity instance.
     */
    public boolean searching = false, recording = false, enableDialogShown = false;
    /**
     * Set the first time the list is queried with every permission held; after that,
     * performAction's default branch reloads without a permission check and onAttachedToWindow
     * does nothing.
     */
    public boolean loaded = false;
    public RecyclerView recyclerView;
    public SongsAdapter adapter;
    public int originalOrientation;
    public MediaRecorderService recorderService;
    /**
     * Recording starts asynchronously: bindRecorder returns at once, and startRecorder runs only
     * here, once the service is connected.
     */
    public ServiceConnection recorderConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            recorderService = ((MediaRecorderService.LocalBinder) service).getService();
            startRecorder();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the field null, startRecorder skips the recording calls and openAudioEditor
            // shows the write-error snackbar.
            recorderService = null;
        }
    };
    public final void bindRecorder() {
        Intent recorderIntent = new Intent(RingtoneManager.this, MediaRecorderService.class);
        // BIND_AUTO_CREATE creates the service if it is not running, so binding alone is enough to
        // reach onServiceConnected.
        bindService(recorderIntent, recorderConnection, BIND_AUTO_CREATE);
    }
    public final void showRecordDialog() {
        // attachToRoot is false, so the layout params resolve against coordinatorLayout while the
        // dialog becomes the view's parent.
        View recorderView = getLayoutInflater().inflate(R.layout.audio_record, coordinatorLayout, false);
        final FloatingActionButton fab = recorderView.findViewById(R.id.RV_FloatingActionButton);
        fab.setBackgroundTintList(ColorStateList.valueOf(SongsAdapter.HIGHLIGHT_COLOR));
        final AppCompatTextView statusText = recorderView.findViewById(R.id.RV_TextView);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.audio_record);
        // Back and outside taps cannot close the dialog, so each close goes through a button
        // handler that can unbind the recorder.
        builder.setCancelable(false);
        builder.setView(recorderView);
        builder.setPositiveButton(R.string.edit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // openAudioEditor runs before unbindRecorder because it reads the output path from
                // the still-bound service.
                if (recording) {
                    recording = false;
                    dialog.dismiss();
                    openAudioEditor();
                    unbindRecorder();
                }
                // Runs whether or not recording started; in the recording branch it repeats the
                // dismiss above.
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel unbinds without calling openAudioEditor, so no stopRecording call is made
                // and no editor opens.
                if (recording) {
                    recording = false;
                    dialog.dismiss();
                    unbindRecorder();
                }
                dialog.dismiss();
            }
        });
        // The dialog is created before the fab listener so that the listener can dismiss it.
        final AlertDialog dialog = builder.create();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fab is a toggle: the first tap binds and starts recording, and the second
                // tap does the same as the Edit button.
                if (recording) {
                    recording = false;
                    dialog.dismiss();
                    openAudioEditor();
                    unbindRecorder();
                } else {
                    // recording turns true before the binding connects, so Edit or Cancel will
                    // still unbind even if onServiceConnected has not run yet.
                    recording = true;
                    bindRecorder();
                    fab.setBackgroundTintList(ColorStateList.valueOf(Color.RED));
                    fab.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    // Update text
                    statusText.setText(getString(R.string.recording));
                }
            }
        });
        dialog.show();
    }

    public final void startRecorder() {
        try {
            // Stored so openAudioEditor can request the same value again; the screen stays in its
            // current orientation while recording.
            originalOrientation = getRequestedOrientation();
            // A landscape configuration maps to SCREEN_ORIENTATION_LANDSCAPE, and any other value,
            // undefined included, maps to portrait.
            setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
            // A failed orientation lock is only logged, and recording still goes ahead.
            e.printStackTrace();
        }
        if (recorderService != null) {
            recorderService.prepareRecording(System.currentTimeMillis());
            recorderService.startRecording();
        }
    }

    public final void showEnableServiceDialog() {
        // The dialog is shown only if it has not been shown in this instance and the
        // "rv_disable_advance_ringtone" preference is false, which is also the value when the
        // preference is missing.
        if (!enableDialogShown && !PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("rv_disable_advance_ringtone", false)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.start_ringtone_service);
            builder.setMessage(R.string.start_ringtone_service_text);
            builder.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // REQUEST_ALL_PERMISSIONS as both code and pendingRequest makes the next
                    // performAction ask for write-settings access.
                    requestPermissionsCompat(allPermissions, REQUEST_ALL_PERMISSIONS);
                    pendingRequest = REQUEST_ALL_PERMISSIONS;
                }
            });
            builder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
            // Set even if the user discards, so later performAction calls never show the dialog
            // again.
            enableDialogShown = true;
        }
    }

    public final void openAudioEditor() {
        try {
            // Brings back the value stored by startRecorder, or the one stored in onCreate if
            // recording never started.
            setRequestedOrientation(originalOrientation);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String audioPath = null;
        if (recorderService != null) {
            // Recording is stopped before the output path is read.
            recorderService.stopRecording();
            audioPath = recorderService.getOutputPath();
        }
        // A null path and a path to a missing file both end in the same error snackbar.
        if (audioPath != null) {
            File file = new File(audioPath);
            if (file.exists()) {
                Intent editIntent = new Intent(RingtoneManager.this, AudioEditor.class);
                // Pass the extras
                editIntent.putExtra("audiowave_song_title", file.getName());
                editIntent.putExtra("audiowave_song_path", file.getAbsolutePath());
                editIntent.putExtra("audio_edit_type", 2);
                // The premium flag travels under the same extra key that Settings reads as
                // premium.
                editIntent.putExtra("com.calterix.ringtonemanagerlite.transition", isPremium());
                // Request code 10 is the one onActivityResult checks to reload the list.
                startActivityForResult(editIntent, 10);
            } else {
                showSnackbar(R.string.error_audio_file_writing);
            }
        } else {
            showSnackbar(R.string.error_audio_file_writing);
        }
    }

    public final void unbindRecorder() {
        // Callers reach this only while recording is true, that is after bindRecorder; unbinding a
        // connection that was never bound throws IllegalArgumentException.
        unbindService(recorderConnection);
    }


    /**
     * Runs the action stored in pendingRequest: OVERLAY_REQUEST sets a ringtone, REQUEST_RECORDING
     * opens the recorder, REQUEST_ALL_PERMISSIONS asks for write-settings, and any other value,
     * including 1 from onCreate, reloads the list.
     * Afterwards it always updates the ringtone service or offers to enable it. It then resets to
     * -1 so a later call does not repeat the action.
     */
    @Override
    public void performAction() {
        switch (pendingRequest) {
            case OVERLAY_REQUEST:
                setRingtoneOrRequest(pendingRingtoneId, pendingRingtoneType);
                break;
            case REQUEST_RECORDING:
                recording = false;
                showRecordDialog();
                break;
            case REQUEST_ALL_PERMISSIONS:
                // Write-settings access is requested only where the ringtone service is supported
                // and the access is not yet granted.
                if (DeviceUtils.supportsRingtoneService() && !canWriteSettings()) {
                    requestWriteSettings();
                }
                break;
            default:
                // Reloads a loaded list; before that, loads it once every permission is held:
                // from onCreate when they are held from the start, or after the grant that
                // completes them.
                if (loaded || hasPermissions(allPermissions)) {
                    loaded = true;
                    // Load all the media
                    queryRingtones(null);
                }
                break;
        }
        // Settings are written directly when access is granted or the service is unsupported;
        // otherwise the user is offered the enable dialog.
        if (DeviceUtils.supportsRingtoneService()) {
            if (canWriteSettings()) {
                updateRingtoneService(getApplicationContext());
            } else {
                showEnableServiceDialog();
            }
        } else {
            updateRingtoneService(getApplicationContext());
        }
        pendingRequest = -1;
    }

    @Override
    public void onChanged(PagedList<MediaItem> ringtones) {
        // A null or empty page list both lead to the empty-state adapter.
        if (ringtones != null && ringtones.size() > 0) {
            // The adapter is reattached only after an empty state replaced it, and the single
            // SongsAdapter instance is reused.
            if (!(recyclerView.getAdapter() instanceof SongsAdapter)) {
                if (adapter == null) {
                    adapter = new SongsAdapter(this);
                }
                recyclerView.setAdapter(adapter);
            }
            adapter.submitList(ringtones);
        } else {
            int emptyText = R.string.music_empty;
            int emptyImage = R.drawable.music_list_empty;
            // Example: a search with no matches shows no_result_found with search_empty, while an
            // empty library shows music_empty.
            if (searching) {
                emptyText = R.string.no_result_found;
                emptyImage = R.drawable.search_empty;
            }
            recyclerView.setAdapter(new EmptyStateAdapter(this, emptyText, emptyImage));
        }
        // The shimmer is hidden on the first result, empty or not, and later results skip this
        // block.
        if (shimmerLayout.getVisibility() == View.VISIBLE) {
            // Stop the shimmer animations
            shimmerLayout.stopShimmer();
            shimmerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onQuerySubmitted(String query) {
        // Submitting and typing share one path, so a submitted query under two characters does
        // nothing.
        onQueryChanged(query);
    }

    @Override
    public void onSearchOpened() {
    }

    @Override
    public void onAdStatus(boolean status) {
        if (status) {
            setViewOffset(getResources().getDimensionPixelSize(R.dimen.admob_padding), coordinatorLayout, false);
        } else {
            setViewOffset(0, coordinatorLayout, false);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        item.setChecked(true);
        drawerLayout.closeDrawers();
        return handleMenuItem(item);
    }

    @Override
    public void onQueryChanged(String query) {
        // Queries under two characters are ignored, so the list keeps its last results. Example:
        // "ro" is escaped to the quoted literal '%ro%', giving "title LIKE '%ro%' OR album LIKE
        // '%ro%' OR artist LIKE '%ro%'"; a typed % or _ still acts as a LIKE wildcard.
        if (query != null && query.length() >= 2) {
            searching = true;
            query = DatabaseUtils.sqlEscapeString("%" + query + "%");
            queryRingtones("title LIKE " + query + " OR album LIKE " + query + " OR artist LIKE " + query);
        }
    }

    @Override
    public void onSearchClosed() {
        // A null selection reloads the full list, and onChanged goes back to the library empty
        // text.
        searching = false;
        queryRingtones(null);
    }

    public void queryRingtones(String selection) {
        // onCreate also creates the view model; this only covers the case where the field is still
        // null.
        if (viewModel == null) {
            viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()).create(RingtoneViewModel.class);
        }
        // Detach from the previous result if it is still observed
        if (viewModel.ringtones != null && viewModel.ringtones.hasObservers()) {
            // An observeForever registration is not tied to a lifecycle and lasts until it is
            // removed, so without this the old list would keep calling onChanged.
            viewModel.ringtones.removeObserver(this);
        }
        // The repository is reused, and only the selection and sort order change; the sort order
        // is read again on each query, so a changed setting takes effect on the next one.
        if (repository == null) {
            // Create a new repository
            repository = new RingtoneRepository(getApplicationContext().getContentResolver(), MediaQuery.AUDIO_URI,
                    MediaQuery.AUDIO_PROJECTION, selection, null, SettingsStore.getAudioSortBy(getApplicationContext()));
        } else {
            repository.setSelection(selection, SettingsStore.getAudioSortBy(getApplicationContext()));
        }
        viewModel.loadRingtones(repository);
        // viewModel.ringtones is read after loadRingtones so that the observer attaches to this
        // query's result.
        viewModel.ringtones.observeForever(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result from the editor reloads with a null selection, which drops any active
        // search filter.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            // Reload the layout
            queryRingtones(null);
        } else if (requestCode == 111 && resultCode == RESULT_OK) {
            if (data != null) {
                ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // Only the first recognizer result is used; the speech recognizer orders its
                // results by confidence.
                if (result != null && result.size() > 0) {
                    // Set the voice search results
                    searchView.setQueryText(result.get(0));
                }
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Check for the required permissions
        if (!loaded && hasPermissions(allPermissions)) {
            loaded = true;
            queryRingtones(null);
        } else if (!loaded) {
            requestPermissionsCompat(allPermissions, REQUEST_ALL_PERMISSIONS);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ringtone_manager);
        // Setup the toolbar
        setupToolbar(0, getString(R.string.ringtone_manager), false, true);

        coordinatorLayout = findViewById(R.id.RV_CoordinatorLayout);
        // Set the snack bar container
        setSnackbarContainer(coordinatorLayout);
        // Registers this activity, so onAdStatus is the method that shifts coordinatorLayout.
        adStateListener = this;

        final FloatingActionButton fab = findViewById(R.id.RV_FloatingActionButton);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent masterService = new Intent(getApplicationContext(), RVRingtoneManagerLiteService.class);
                // setPackage keeps the service intent inside this app, and the service is started
                // before the contact picker opens.
                masterService.setPackage(getPackageName());
                masterService.putExtra("rv_alarm_key", 2);
                startService(masterService);
                openContactPicker();
            }
        });

        recyclerView = findViewById(R.id.RV_RecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Created but not attached; onChanged attaches it on the first non-empty result.
        adapter = new SongsAdapter(this);
        // The scroll listener receives the fab, which it reacts to as the list scrolls.
        recyclerView.addOnScrollListener(new FabScrollListener(fab));

        // Initialize search view
        searchView = findViewById(R.id.RV_SearchView);
        searchView.setOnQueryChangeListener(this);
        // Setup the drawer layout
        drawerLayout = findViewById(R.id.RV_DrawerLayout);
        drawerLayout.setStatusBarBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark_rv));
        drawerLayout.setScrimColor(ContextCompat.getColor(getApplicationContext(), R.color.ripple_material_light));
        if (DeviceUtils.isLollipopOrLater()) {
            // View.setBackgroundTintList exists only from API 21, hence the Lollipop check.
            drawerLayout.setBackgroundTintList(ColorStateList.valueOf(SongsAdapter.HIGHLIGHT_COLOR));
        }
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // The status bar colour follows the drawer: primary dark when closed, and the
                // scrim colour set above when open.
                if (DeviceUtils.isLollipopOrLater()) {
                    getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark_rv));
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (DeviceUtils.isLollipopOrLater()) {
                    getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.ripple_material_light));
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        // Setup navigation view
        NavigationView navigationView = findViewById(R.id.RV_NavigationView);
        navigationView.setNavigationItemSelectedListener(this);

        // Set the elevation
        AppBarLayout appBarLayout = findViewById(R.id.RV_Appbar);
        // ViewCompat.setElevation takes pixels, not dp.
        ViewCompat.setElevation(searchView, 20);
        ViewCompat.setElevation(appBarLayout, 4);
        ViewCompat.setElevation(getToolbar(), 4);
        // Starting value until startRecorder stores a new one.
        originalOrientation = getRequestedOrientation();
        showShimmer();
        registerNetworkReceiver();
        viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()).create(RingtoneViewModel.class);
        // Check for ringtone service support & storage permission
        if (DeviceUtils.supportsRingtoneService()) {
            if (hasStoragePermission()) {
                purchaseHelper = new AdManager(this);
                purchaseHelper.init();
                pendingRequest = 1;
                // The storage subdirectories are created before performAction queries the media.
                StorageUtils.createSubdirectories();
                performAction();
            } else {
                pendingRequest = 1;
                requestPermissionsCompat(storagePermissions, REQUEST_EXTERNAL_STORAGE);
            }
        } else {
            // Unsupported devices skip the storage check and run the same setup steps directly.
            purchaseHelper = new AdManager(this);
            purchaseHelper.init();
            StorageUtils.createSubdirectories();
            pendingRequest = 1;
            performAction();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        MenuItem upgradeItem = menu.findItem(R.id.RV_Menu_Upgrade);
        if (upgradeItem != null) {
            // Do not show upgrade item if the user has paid
            upgradeItem.setVisible(!isPremium());
            handleBillingItem(upgradeItem);
        }
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A recording left running ends with the screen: unbinding stops the recorder service.
        if (recording) {
            recording = false;
            unbindRecorder();
        }
        // The temp directory is cleared only while the storage permission is held.
        if (hasStoragePermission()) {
            StorageUtils.clearTempDirectory();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // While the search view is expanded, Back collapses it and the key is consumed, so the
        // activity stays open.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && searchView.isExpanded()) {
            searchView.collapseIfExpanded();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The home button opens the navigation drawer from the start edge rather than
            // navigating up.
            drawerLayout.openDrawer(Gravity.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
