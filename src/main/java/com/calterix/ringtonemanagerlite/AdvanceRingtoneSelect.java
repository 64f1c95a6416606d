/*
 * Lets the user pick several audio files from the media store for one contact, or for the device
 * default when the contact id is "-1". The choice is stored as a JSON array of media ids in a
 * local database row, and the first file is applied as the ringtone. onResume runs the permission
 * checks once and then performAction, which calls loadSelectedIds. That method reads the stored
 * ids, installs MultiChoiceAdapter and starts the paged title query, whose pages arrive through
 * onChanged. The Done item validates the selection and calls assignRingtone, then SetRingtonesTask
 * flags every chosen id as a ringtone and its callback finishes the screen.
 */
package com.calterix.ringtonemanagerlite;

import androidx.core.view.ViewCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.paging.AsyncPagedListDiffer;
import androidx.paging.PagedList;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.dao.RingtoneEntity;
import app.media.MediaQuery;
import app.model.RingtoneRef;
import app.task.ObjectCallback;
import app.ui.AdStateListener;
import app.ui.BaseActivity;
import app.util.DeviceUtils;
import app.viewmodel.RingtoneRepository;
import app.viewmodel.RingtoneViewModel;

import com.calterix.ringtonemanagerlite.services.MyApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class AdvanceRingtoneSelect extends BaseActivity implements AdStateListener,Observer<PagedList<RingtoneRef>>,ObjectCallback{

    /**
     * Read from the "contact_id" extra in onCreate. onResume finishes the screen when it is null,
     * and "-1" switches applyToContact to the device default.
     */
    public String contactId;
    public MyApplication app;
    public RecyclerView recyclerView;
    public MultiChoiceAdapter adapter;
    /**
     * Set by the first onResume so the permission check and list setup run once per instance, not
     * on every return to the screen.
     */
    public boolean initialized = false;

    /**
     * Media ids already stored for this contact. It is shared by reference with
     * MultiChoiceAdapter, which removes ids from it as the user unchecks them.
     */
    public ArrayList<Integer> preselectedIds = null;
    /**
     * On Marshmallow and later the list loads only when canWriteSettings reports true; otherwise
     * requestWriteSettings is called and nothing is loaded here.
     */
    @Override
    public void performAction() {
        if(DeviceUtils.isMarshmallowOrLater()){
            if(canWriteSettings()){
                loadSelectedIds();
            }else {
                requestWriteSettings();
            }
        }else {
            loadSelectedIds();
        }
    }
    /**
     * The list starts empty before any lookup, so the adapter never receives null even when the
     * contact has no row or the lookup throws.
     */
    public final void loadSelectedIds(){
        try {
            preselectedIds = new ArrayList<>();
            RingtoneEntity ringtoneEntity = app.getDatabase().ringtoneDao().findById(contactId);
            if(ringtoneEntity!=null){
                // The ringtones column holds the JSON array of media ids, e.g. [12,40] gives
                // preselectedIds [12, 40]. A malformed array is logged and keeps the ids parsed
                // before the error.
                String ringtonesJson = ringtoneEntity.getRingtones();
                if(ringtonesJson!=null && ringtonesJson.trim().length() > 0){
                    try {
                        JSONArray array = new JSONArray(ringtonesJson);
                        int length = array.length();
                        for (int i = 0; i < length; i++){
                            preselectedIds.add(Integer.valueOf(array.getString(i)));
                        }
                    }catch (JSONException | NumberFormatException e){
                        e.printStackTrace();
                    }
                }
            }
        }finally {
            // The finally block installs the adapter and starts the query even when the database
            // read throws, though that exception still propagates afterwards.
            ViewCompat.setNestedScrollingEnabled(recyclerView,false);
            recyclerView.setAdapter(adapter = new MultiChoiceAdapter(this,preselectedIds));
            RingtoneViewModel ringtoneViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()).create(RingtoneViewModel.class);
            // Queries id and title over the audio URI with no selection, sorted by "title_key".
            RingtoneRepository ringtoneRepository = new RingtoneRepository(getApplicationContext().getContentResolver(), MediaQuery.AUDIO_URI,MediaQuery.ID_TITLE_PROJECTION,null,null,"title_key");
            ringtoneViewModel.loadRingtoneRefs(ringtoneRepository);
            // observeForever is not tied to the activity lifecycle, so onChanged keeps receiving
            // pages as long as the LiveData exists.
            ringtoneViewModel.ringtoneRefs.observeForever(this);
        }
    }
    /**
     * Pages are fed through its own AsyncPagedListDiffer, and both getItemCount and
     * onBindViewHolder read from it. Selection is kept in two forms: media ids for stored choices,
     * and adapter positions for new ones.
     */
    public static class MultiChoiceAdapter extends PagedListAdapter<RingtoneRef,SongViewHolder> {
        /**
         * Items count as the same when their ids match and as unchanged when equals holds, so a
         * changed title on the same id rebinds the row instead of replacing it.
         */
        public static DiffUtil.ItemCallback<RingtoneRef> DIFF_CALLBACK = new DiffUtil.ItemCallback<RingtoneRef>() {
            @Override
            public boolean areContentsTheSame(RingtoneRef oldItem, RingtoneRef newItem) {
                return oldItem.equals(newItem);
            }
            @Override
            public boolean areItemsTheSame(RingtoneRef oldItem, RingtoneRef newItem) {
                return oldItem.id==newItem.id;
            }
        };
        public AsyncPagedListDiffer<RingtoneRef> differ = new AsyncPagedListDiffer<>(this,DIFF_CALLBACK);
        public BaseActivity activity;
        /**
         * Maps each clicked position to its last checked state. Unchecked entries stay as false,
         * so any click at all makes hasSelection true.
         */
        public SparseBooleanArray checkedPositions = new SparseBooleanArray();
        public ArrayList<Integer> preselectedIds;
        /**
         * Positions checked this session whose ids were not already stored. getSelectedRingtones
         * turns them into ids through the differ.
         */
        public ArrayList<Integer> selectedPositions = new ArrayList<>();

        public MultiChoiceAdapter(BaseActivity context,ArrayList<Integer> ids){
            super(DIFF_CALLBACK);
            this.activity = context;
            if(ids!=null)
                preselectedIds = ids;
            else
                preselectedIds = new ArrayList<>();
        }

        public void submitList(PagedList<RingtoneRef> list) {
            differ.submitList(list);
        }

        @Override
        public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = activity.getLayoutInflater().inflate(R.layout.rv_multichoice_selector,parent,false);
            return new SongViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SongViewHolder holder, int position) {
            RingtoneRef ringtoneRef = differ.getItem(position);
            String title = "";
            // Paging placeholders give a null item, which binds as an empty, unchecked row with
            // media id -1.
            int mediaId = -1;
            if(ringtoneRef!=null){
                title = ringtoneRef.title;
                mediaId = (int)ringtoneRef.id;
            }
            holder.label.setText(title);
            // A row shows checked if its position was toggled on or its id is still stored.
            // Unchecking a stored id removes it from preselectedIds, so a later bind shows it
            // unchecked.
            if(checkedPositions.get(position) || preselectedIds.contains(mediaId)){
                holder.label.setChecked(true);
            }else {
                holder.label.setChecked(false);
            }
            // Tag holds the media id and the adapter position
            holder.label.setTag(new int[]{mediaId,position});
            holder.label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position and id come from the tag set at bind time, not from a fresh
                    // lookup.
                    int[] holderInfo = (int[]) view.getTag();
                    holder.label.toggle();
                    checkedPositions.put(holderInfo[1],holder.label.isChecked());
                    // A newly checked, unstored item is tracked by position. Any other click drops
                    // the position and, for a stored id, removes the id. For example, clicking
                    // stored id 12 removes it, and clicking again adds its position as a new pick.
                    if(holder.label.isChecked() && !preselectedIds.contains(holderInfo[0])){
                        selectedPositions.add(holderInfo[1]);
                    }else {
                        selectedPositions.remove(Integer.valueOf(holderInfo[1]));
                        if(preselectedIds.contains(holderInfo[0])){
                            preselectedIds.remove(Integer.valueOf(holderInfo[0]));
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return differ.getItemCount();
        }

        /**
         * Stored ids come first, then new picks resolved to ids, skipping placeholders and ids
         * already present. For example, stored [12, 40] plus a checked position whose item has id
         * 7 gives [12,40,7], so the Done handler takes 12 as the first file.
         */
        public JSONArray getSelectedRingtones(){
            JSONArray output = new JSONArray();
            int preIds = preselectedIds.size();
            for (int i = 0; i < preIds; i++){
                output.put(Long.valueOf(preselectedIds.get(i)));
            }
            int selectedIds = selectedPositions.size();
            for (int j = 0; j < selectedIds; j++){
                RingtoneRef ringtoneRef = differ.getItem(selectedPositions.get(j));
                if(ringtoneRef!=null && !preselectedIds.contains((int)ringtoneRef.id)){
                    output.put(ringtoneRef.id);
                }
            }
            return output;
        }
        public boolean hasSelection(){
            // With only stored ids and no clicks this is false, and Done then cancels instead of
            // saving.
            return selectedPositions.size() > 0 || checkedPositions.size() > 0;
        }
    }

    public static class SongViewHolder extends RecyclerView.ViewHolder{
        public CheckedTextView label;
        public SongViewHolder(View view){
            super(view);
            label = view.findViewById(android.R.id.text1);
        }
    }

    /**
     * Saves the JSON under the contact's row, flags the first file as a ringtone in MediaStore,
     * then applies it to the contact. Returns the file's URI only when all three steps report
     * success, otherwise null. For "-1" the last step sets the phone's default ringtone.
     */
    public final Uri assignRingtone(String ringtonesJson,long firstFileId){
        // An existing row is overwritten and its index reset to 0. Otherwise a new row is keyed by
        // contactId parsed as an int, which throws NumberFormatException for a non-numeric id.
        RingtoneEntity ringtoneEntity = app.getDatabase().ringtoneDao().findById(contactId);
        if(ringtoneEntity!=null){
            ringtoneEntity.setRingtones(ringtonesJson);
            ringtoneEntity.setIndex(0);
        }else {
            ringtoneEntity = new RingtoneEntity();
            ringtoneEntity.setRingtones(ringtonesJson);
            ringtoneEntity.setIndex(0);
            ringtoneEntity.setId(Integer.valueOf(contactId));
        }
        // Each later step runs only when the previous one reports at least one affected row.
        // Otherwise the method falls through to null.
        int result = app.getDatabase().ringtoneDao().save(ringtoneEntity);
        if(result > 0){
            String[] selectionArgs  = new String[] { String.valueOf(firstFileId) };
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            int affectedRows = getContentResolver().update(MediaQuery.AUDIO_URI, contentValues,MediaStore.MediaColumns._ID + " = ?",selectionArgs);
            if(affectedRows > 0){
                if(applyToContact(String.valueOf(firstFileId))){
                    return Uri.withAppendedPath(MediaQuery.AUDIO_URI,String.valueOf(firstFileId));
                }
            }
        }
        return null;
    }

    /**
     * Marks each id in the array as a ringtone off the main thread and then reports back once
     * through the callback.
     */
    public static class SetRingtonesTask extends AsyncTask<Void,Integer,Void>{
        public ContentResolver resolver;
        public JSONArray ids;
        public ObjectCallback callback;
        public SetRingtonesTask(ContentResolver resolver,JSONArray ids,ObjectCallback listener){
            this.resolver = resolver;
            this.ids = ids;
            this.callback = listener;
        }
        @Override
        public Void doInBackground(Void... voids) {
            try {
                int length = ids.length();
                ContentValues contentValues;
                // Each id gets its own update and the row counts are ignored. A JSONException
                // stops the loop at that element, and earlier updates stay applied.
                for (int i = 0; i < length; i++){
                    contentValues = new ContentValues();
                    contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    String[] selectionArgs  = new String[] { String.valueOf(ids.getLong(i)) };
                    resolver.update(MediaQuery.AUDIO_URI, contentValues,MediaStore.MediaColumns._ID + " = ?",selectionArgs);
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // onPostExecute runs on the main thread. With AdvanceRingtoneSelect as the callback,
            // this finishes the activity.
            if(callback!=null)callback.onResult(null);
        }
    }

    @Override
    public void onChanged(PagedList<RingtoneRef> ringtoneRefs) {
        // Null or empty pages are ignored, so the adapter keeps its current list. A missing
        // adapter is recreated with the same stored ids.
        if(ringtoneRefs!=null && ringtoneRefs.size() > 0){
            if (!(recyclerView.getAdapter() instanceof MultiChoiceAdapter))
                recyclerView.setAdapter(adapter = new MultiChoiceAdapter(this,preselectedIds));
            adapter.submitList(ringtoneRefs);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advance_ringtone_list);
        setupToolbar(0,getString(R.string.select_advance_ringtones),true,false);
        app = (MyApplication)getApplication();
        setSnackbarContainer(findViewById(R.id.RV_CoordinatorLayout));
        contactId = getIntent().getStringExtra("contact_id");
        // The transition extra carries the premium flag, which also turns the banner off.
        premium = getIntent().getBooleanExtra("com.calterix.ringtonemanagerlite.transition",false);
        recyclerView = findViewById(R.id.RV_RecyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adStateListener = this;
        registerNetworkReceiver();
        setBannerEnabled(!premium);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.done,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                finish();
                return true;
            case R.id.RV_Menu_Done:
                if(adapter!=null && adapter.hasSelection()) {
                    JSONArray ringtones = adapter.getSelectedRingtones();
                    // The non-premium cap is checked first. For example, 11 songs without premium
                    // shows the limit message and the screen stays open.
                    if (!isPremium() && ringtones!=null && ringtones.length() > 10) {
                        showSnackbar(R.string.you_can_only_select_limited_songs);
                        return true;
                    }
                    Intent intent = new Intent();
                    int length = 0;
                    if (ringtones!=null)
                        length = ringtones.length();
                    // Only 2 to 299 songs pass. For example, 1 song asks for at least two, and 300
                    // shows the 300-song limit.
                    if (length <= 1 || length >= 300) {
                        if (length >= 300) {
                            showSnackbar(R.string.you_can_only_select_300_songs);
                            return true;
                        }
                        showSnackbar(R.string.atleast_2_songs_must_be_selected);
                        return true;
                    }
                    try {
                        long firstId = ringtones.getLong(0);
                        // The first id of the array, which is the first stored id when any exist,
                        // is the one saved, flagged and applied to the contact.
                        Uri ringtoneUri = assignRingtone(ringtones.toString(),firstId);
                        intent.setData(ringtoneUri);
                        // The result is OK even when assignRingtone returns null, in which case
                        // the intent carries no data.
                        setResult(Activity.RESULT_OK,intent);
                        SetRingtonesTask task = new SetRingtonesTask(getContentResolver(),ringtones,this);
                        task.execute();
                        // The task's callback closes the screen with the result set above.
                        return true;
                    }catch (JSONException e){
                        e.printStackTrace();
                        showSnackbar(R.string.atleast_2_songs_must_be_selected);
                    }
                }
                // Reached when nothing was selected, and also after a JSONException, where the
                // snackbar is followed by cancelling and closing.
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;
            default:
                return false;
        }
    }

    // A contact id of "-1" stands for the device's default ringtone
    public final boolean applyToContact(String ringtoneId){
        // For a real contact, its CUSTOM_RINGTONE column is set to the external audio URI of the
        // id, or cleared when the id is null. The result is true when the update touches at least
        // one row.
        if(!contactId.equals("-1")) {
            if (ringtoneId != null) {
                Uri ringtoneUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ringtoneId);
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringtoneUri.toString());
                String selection = ContactsContract.Contacts._ID + " = ?";
                int updated = getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, selection, new String[]{contactId});
                return updated > 0;
            } else {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, (String) null);
                String selection = ContactsContract.Contacts._ID + " = ?";
                int updated = getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, selection, new String[]{contactId});
                return updated > 0;
            }
        }else {
            if (ringtoneId != null) {
                Uri ringtoneUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ringtoneId);
                if (ringtoneUri != null)
                    RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, ringtoneUri);
            }
            // The default-ringtone path reports true when a URI was set.
            return ringtoneId != null;
        }
    }

    @Override
    public void onAdStatus(boolean open) {
        // Shifts the list by the padding dimension while the banner is open and resets the offset
        // to 0 when it closes.
        if(open)
            setViewOffset(getResources().getDimensionPixelSize(R.dimen.admob_padding),recyclerView,false);
        else
            setViewOffset(0,recyclerView,false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the first resume proceeds. Later resumes return at once, so returning from the
        // permission or settings screens does not rerun this block.
        if(!initialized) {
            initialized = true;
        } else {
            return;
        }
        if(contactId!=null) {
            if(DeviceUtils.isMarshmallowOrLater()){
                // The full permission set from BaseActivity is required before performAction runs.
                // Otherwise it is requested with REQUEST_ALL_PERMISSIONS.
                String[] permissions = BaseActivity.allPermissions;
                if(hasPermissions(permissions)){
                    performAction();
                }else {
                    requestPermissionsCompat(permissions,REQUEST_ALL_PERMISSIONS);
                }
            }else {
                performAction();
            }
        }else {
            finish();
        }
    }

    @Override
    public void onResult(Object result) {
        // Called by SetRingtonesTask after all ids have been processed, and closes the screen with
        // the result already set.
        finish();
    }
}
