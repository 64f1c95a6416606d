/*
 * Shows a paged list of contacts that have a phone number, optionally headed by a row for the
 * device owner's profile that opens ContactInfo. onCreate sets up the views, shimmer and view
 * model and checks the contacts permissions. onAttachedToWindow builds the list once, and
 * performAction builds it later when it was blocked on permissions. setupContactList adds the
 * profile row, creates ContactAdapter from the intent options and starts the query, whose pages
 * reach onChanged. returnedFromSelect links the profile row's click to an interstitial on the next
 * resume.
 */
package com.calterix.ringtonemanagerlite;

import androidx.core.view.ViewCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.media.ContactItem;
import app.media.MediaQuery;
import app.ui.AdStateListener;
import app.ui.BaseActivity;
import app.ui2.ContactAdapter;
import app.ui2.EmptyStateAdapter;
import app.util.DeviceUtils;
import app.viewmodel.RingtoneRepository;
import app.viewmodel.RingtoneViewModel;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * <h1>Contact</h1>
 * Lists the contacts that have a phone number, optionally preceded by the
 * device owner's profile entry.
 */
public class Contact extends BaseActivity implements AdStateListener,Observer<PagedList<ContactItem>> {

    /**
     * The view the ad offset is applied to in onAdStatus.
     */
    public NestedScrollView scrollView;
    public RecyclerView contactsList;
    public LinearLayout contactListContainer;
    public ContactAdapter adapter;
    public RingtoneViewModel viewModel;
    public String contactName = null;
    public String contactId = null;
    /**
     * From the "open_advance_ringtone_system" extra, default true, and passed unchanged to
     * ContactAdapter.
     */
    public boolean openAdvanceSelect = true;
    /**
     * Switches performAction from building the list to passing contactId and contactName to the
     * adapter, which needs all three to be non-null.
     */
    public boolean readyToLink = false;
    /**
     * Set when the profile row opens ContactInfo, and cleared by the next onResume, which then may
     * show an interstitial.
     */
    public boolean returnedFromSelect = false;
    public boolean listInitialized = false;
    /**
     * The "assign_ringtone_uri" extra, handed to ContactAdapter.
     */
    public String assignedRingtoneUri = null;
    /**
     * <p>Sets up the contact list once it is ready, or hands a picked
     * contact to the adapter.</p>
     */
    @Override
    public void performAction() {
        // Before a contact is linked, the list is built only after onAttachedToWindow has set
        // listInitialized, and only if it has not been built yet. The call from onCreate therefore
        // does nothing until then.
        if(!readyToLink) {
            if(listInitialized && adapter==null)
                setupContactList();
        }else {
            if(adapter!=null && contactName!=null && contactId!=null)
                    adapter.selectContact(contactId,contactName);
        }
    }
    /**
     * Returns the display name, falling back to the default contact string, and the photo column
     * from the profile. It returns null when there is no profile row or any exception is thrown.
     */
    public String[] getDefaultContactInfo(){
        try {
            Cursor cursor = getContentResolver().query(ContactsContract.Profile.CONTENT_URI,MediaQuery.CONTACT_NAME_PHOTO_PROJECTION,null,null,null);
            if (cursor != null && cursor.moveToFirst()) {
                String[] selected = new String[2];
                String displayName = cursor.getString(cursor.getColumnIndex(MediaQuery.CONTACT_NAME_PHOTO_PROJECTION[0]));
                if (displayName!=null)
                    selected[0] = displayName;
                else
                    selected[0] = getString(R.string.default_contact_1);
                selected[1] = cursor.getString(cursor.getColumnIndex(MediaQuery.CONTACT_NAME_PHOTO_PROJECTION[1]));
                cursor.close();
                return selected;
            }
            // Reached when the cursor is null or has no first row. The success path closed the
            // cursor itself before returning.
            closeCursor(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    public final void setupContactList(){
        // Both extras default to false, so the profile row only appears when the caller asks for
        // it.
        boolean displayDefaultContact = getIntent().getBooleanExtra("display_default_contact",false);
        boolean addRingtone = getIntent().getBooleanExtra("add_ringtone",false);
        if(displayDefaultContact) {
            Intent infoActivity = new Intent(this, ContactInfo.class);
            infoActivity.putExtra("com.calterix.ringtonemanagerlite.transition",isPremium());
            String[] contactInfo = getDefaultContactInfo();
            String defaultName = getString(R.string.default_contact_1);
            View convertView = getLayoutInflater().inflate(R.layout.contact_recycler_list_item, contactListContainer, false);
            TextView textView = convertView.findViewById(R.id.RV_TextView);
            textView.setText(defaultName);
            CircleImageView imageView = convertView.findViewById(R.id.RV_ImageView);
            if (contactInfo != null) {
                String profileName = contactInfo[0];
                String contactUri = contactInfo[1];
                infoActivity.putExtra("contact_name", profileName);
                if (profileName!=null)
                    textView.setText(profileName);
                else
                    textView.setText(defaultName);
                // A missing photo, an unparsable one or a thrown exception each fall back to the
                // initials "1".
                if(contactUri !=null){
                    try {
                        Uri uri = Uri.parse(contactUri);
                        if(uri!=null){
                            imageView.setImageURI(uri);
                        }else{
                            imageView.setInitials("1");
                        }
                    }catch (Exception e){
                        imageView.setInitials("1");
                    }
                }else{
                    imageView.setInitials("1");
                }
            } else {
                imageView.setInitials("1");
            }
            ViewGroup contactListItem = convertView.findViewById(R.id.RV_ConstraintLayout);
            contactListItem.setBackgroundResource(getItemBackground());
            contactListItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flags the return so onResume may show an interstitial after ContactInfo
                    // closes.
                    returnedFromSelect = true;
                    startActivity(infoActivity);
                }
            });
            // The row joins contactListContainer, which stays hidden until onChanged receives a
            // non-empty page.
            contactListContainer.addView(convertView);
        }
        adapter = new ContactAdapter(this,assignedRingtoneUri,openAdvanceSelect,addRingtone);
        contactsList.setAdapter(adapter);
        // Selects only contacts whose HAS_PHONE_NUMBER is above 0, with no sort order given.
        RingtoneRepository ringtoneRepository = new RingtoneRepository(
                getApplicationContext().getContentResolver(),
                MediaQuery.CONTACTS_URI,MediaQuery.CONTACT_PROJECTION,
                ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0",null,null);
        viewModel.loadContacts(ringtoneRepository);
        viewModel.contacts.observeForever(this);
    }
    @Override
    public void onChanged(PagedList<ContactItem> contactItems) {
        // An empty result hides the container, including the profile entry, and swaps in the
        // empty-state adapter; a later non-empty one puts the contacts back. The shimmer stops in
        // both cases.
        if(contactItems!=null && contactItems.size() > 0){
            // Compared by identity so the real adapter is put back after an empty result swapped
            // in EmptyStateAdapter.
            if(contactsList.getAdapter() != adapter)
                contactsList.setAdapter(adapter);
            adapter.submitList(contactItems);
            contactListContainer.setVisibility(View.VISIBLE);
        }else {
            contactListContainer.setVisibility(View.GONE);
            contactsList.setAdapter(new EmptyStateAdapter(this,R.string.contact_list_empty,R.drawable.contact_list_empty));
        }
        // The shimmer started in onCreate is stopped by the first result, whether empty or not.
        if(shimmerLayout.getVisibility() == View.VISIBLE){
            shimmerLayout.stopShimmer();
            shimmerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Builds the list once per instance, so re-attaching never adds a second profile entry or
        // observer. Without the contacts permission, performAction builds it after the grant.
        if(!listInitialized) {
            listInitialized = true;
        } else {
            return;
        }
        if(!DeviceUtils.isMarshmallowOrLater() || hasContactsPermission())
            setupContactList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact);
        setupToolbar(0,getString(R.string.contact),true,false);
        premium = getIntent().getBooleanExtra("com.calterix.ringtonemanagerlite.transition",false);
        adStateListener = this;
        scrollView = findViewById(R.id.RV_Nested_ScrollView);
        registerNetworkReceiver();
        setBannerEnabled(!premium);
        loadInterstitialAd(!premium,"YOUR_AD_UNIT_ID");
        contactListContainer = findViewById(R.id.RV_Linearlayout1);
        contactListContainer.setVisibility(View.GONE);
        contactsList = findViewById(R.id.RV_RecyclerView);
        contactsList.setLayoutManager(new LinearLayoutManager(this));
        // Nested scrolling is disabled on the list, so the surrounding NestedScrollView scrolls
        // the profile row and contacts together.
        contactsList.setNestedScrollingEnabled ( false );
        ViewCompat.setNestedScrollingEnabled(contactsList,false);
        openAdvanceSelect = getIntent().getBooleanExtra("open_advance_ringtone_system",true);
        assignedRingtoneUri = getIntent().getStringExtra("assign_ringtone_uri");
        showShimmer();
        // The view model is scoped to this activity, so setupContactList reuses it for
        // loadContacts.
        viewModel = ViewModelProviders.of(this).get(RingtoneViewModel.class);
        // With contacts permission but no write-settings access, write settings are requested.
        // Without contacts permission, contactPermissions are requested with
        // REQUEST_READ_WRITE_CONTACTS.
        if(DeviceUtils.isMarshmallowOrLater()){
            if (hasContactsPermission()) {
                if(canWriteSettings()){
                    performAction();
                }else {
                    requestWriteSettings();
                }
            } else {
                requestPermissionsCompat(contactPermissions,REQUEST_READ_WRITE_CONTACTS);
            }
        }else{
            performAction();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(returnedFromSelect) {
            returnedFromSelect = false;
            maybeShowInterstitial();
        }
    }

    /**
     * Applies the ad padding to the scroll view while the banner is open and removes it when it
     * closes.
     */
    @Override
    public void onAdStatus(boolean open) {
        if(open)
            setViewOffset(getResources().getDimensionPixelSize(R.dimen.admob_padding),scrollView,false);
        else
            setViewOffset(0,scrollView,false);
    }
}
