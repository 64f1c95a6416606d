/*
 * Shows contacts from a paged list. On a tap it either opens a contact's details screen or assigns
 * a ringtone URI to that contact as its custom ringtone. Items come from the adapter's own differ,
 * which submitList feeds and which onBindViewHolder and getItemCount read. A successful assignment
 * writes the contact's custom_ringtone column, records the contact in the app's ringtone table,
 * and finishes the activity with the contact's name as the result. When writing settings needs a
 * permission that is missing, the pending contact is parked on the Contact activity and the
 * permission is requested instead.
 */
package app.ui2;

import androidx.paging.AsyncPagedListDiffer;
import androidx.paging.PagedList;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;

import com.calterix.ringtonemanagerlite.Contact;
import com.calterix.ringtonemanagerlite.ContactInfo;
import com.calterix.ringtonemanagerlite.R;
import com.calterix.ringtonemanagerlite.services.MyApplication;

import java.util.Locale;

import app.data.dao.RingtoneEntity;
import app.media.ContactItem;
import app.ui.BaseActivity;
import app.ui.holder.RingtoneViewHolder;
import app.util.DeviceUtils;

public class ContactAdapter extends PagedListAdapter<ContactItem, RingtoneViewHolder>
        implements View.OnClickListener {

    public BaseActivity activity;
    /**
     * True sends taps to the details screen; false assigns ringtoneUri to the tapped contact.
     */
    public boolean openInfo;
    /**
     * Controls whether ringtoneUri is forwarded to the details screen as an extra.
     */
    public boolean hasRingtoneUri;
    public String ringtoneUri;
    public MyApplication app;

    public ContactAdapter(BaseActivity activity, String ringtoneUri, boolean openInfo, boolean hasRingtoneUri) {
        super(DIFF_CALLBACK);
        this.activity = activity;
        this.openInfo = openInfo;
        this.hasRingtoneUri = hasRingtoneUri;
        this.ringtoneUri = ringtoneUri;
        this.app = (MyApplication) activity.getApplication();
    }

    @Override
    public RingtoneViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = activity.getLayoutInflater().inflate(R.layout.contact_recycler_list_item, viewGroup, false);
        return new RingtoneViewHolder(v, true);
    }

    @Override
    public void onBindViewHolder(RingtoneViewHolder holder, int i) {
        String title = "";
        // A paged list may return null for a position not yet loaded, so that row shows an empty
        // title.
        ContactItem item = differ.getItem(i);
        String photoUri = null;
        if (item != null) {
            photoUri = item.photoUri;
            title = item.displayName;
        }
        holder.titleView.setText(title);

        if (photoUri != null) {
            // Clears any letter left over from a recycled row before the photo loads.
            holder.circleImageView.setInitials("");
            final String titleCopy = title;
            app.getImageLoader().load(photoUri).into(holder.circleImageView, new com.squareup.picasso.Callback() {
                @Override
                public void onError() {
                    // Fall back to the first letter of the name when the photo cannot be loaded
                    holder.circleImageView.setInitials(titleCopy.isEmpty() ? "" : String.valueOf(titleCopy.charAt(0)).toUpperCase(Locale.getDefault()));
                }

                @Override
                public void onSuccess() {

                }
            });
        } else {
            // The title's first letter becomes the initials; an empty title gives none.
            holder.circleImageView.setInitials(title.isEmpty() ? "" : String.valueOf(title.charAt(0)).toUpperCase(Locale.getDefault()));
        }

        // The tag carries the contact to onClick, which reads it back from the clicked view.
        holder.container.setTag(item);
        holder.container.setBackgroundResource(activity.getItemBackground());
        holder.container.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.RV_ConstraintLayout) {
            ContactItem contactItem = (ContactItem) v.getTag();
            if (contactItem != null)
                if (openInfo) {
                    if (activity instanceof Contact)
                        ((Contact) activity).returnedFromSelect = true;
                    Intent i = new Intent(activity, ContactInfo.class);
                    i.putExtra("contact_id", String.valueOf(contactItem.contactId));
                    i.putExtra("contact_name", contactItem.displayName);
                    i.putExtra("com.calterix.ringtonemanagerlite.transition", activity.isPremium());
                    if (hasRingtoneUri)
                        i.putExtra("ringtone_uri", ringtoneUri);
                    // Request code 10 identifies the details screen's result to the activity.
                    activity.startActivityForResult(i, 10);
                }
                else
                    selectContact(String.valueOf(contactItem.contactId), contactItem.displayName);
        }
    }

    public void selectContact(String contactId, String contactName) {
        // The permission check comes first. Without the needed permission, the activity must be a
        // Contact, since it is cast to store the pending id and name.
        if (DeviceUtils.needsWriteSettingsPermission())
            if (activity.canWriteSettings())
                applyRingtone(contactId, contactName);
            else {
                // Remember the pending assignment until the permission is granted
                ((Contact) activity).contactName = contactName;
                ((Contact) activity).contactId = contactId;
                ((Contact) activity).readyToLink = true;
                activity.requestWriteSettings();
            }
        else
            applyRingtone(contactId, contactName);
    }

    public final void applyRingtone(String contactId, String contactName) {
        // With no ringtone URI, or when no contact row matched the id, the activity finishes
        // without setting a result.
        if (ringtoneUri != null) {
            String[] args = new String[]{contactId};
            Uri uri = Uri.parse(ringtoneUri);
            ContentResolver resolver = activity.getApplicationContext().getContentResolver();
            ContentValues values = new ContentValues();
            values.put("custom_ringtone", uri.toString());
            if (resolver.update(ContactsContract.Contacts.CONTENT_URI, values, "_id = ?", args) > 0) {
                // Upsert by contact id: an existing entry is updated, otherwise a new one is
                // inserted, and both get allowed set to 0.
                RingtoneEntity entity = app.getDatabase().ringtoneDao().findById(contactId);
                if (entity != null) {
                    entity.setId(Integer.valueOf(contactId));
                    entity.setAllowed(0);
                    app.getDatabase().ringtoneDao().update(entity);
                } else {
                    entity = new RingtoneEntity();
                    entity.setId(Integer.valueOf(contactId));
                    entity.setAllowed(0);
                    app.getDatabase().ringtoneDao().insert(entity);
                }
                Intent i = new Intent();
                i.putExtra("assigned_contact_name", contactName);
                activity.setResult(Activity.RESULT_OK, i);
                activity.finish();
            } else {
                activity.finish();
            }
        } else {
            activity.finish();
        }
    }

    /**
     * Items match by contact id. Contents match through equals, which ContactItem does not
     * override, so only the same object counts as unchanged.
     */
    public static DiffUtil.ItemCallback<ContactItem> DIFF_CALLBACK = new DiffUtil.ItemCallback<ContactItem>() {
        @Override
        public boolean areContentsTheSame(ContactItem oldItem, ContactItem newItem) {
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areItemsTheSame(ContactItem oldItem, ContactItem newItem) {
            return oldItem.contactId == newItem.contactId;
        }
    };

    // Supplies the items and the item count shown by this adapter
    public AsyncPagedListDiffer<ContactItem> differ = new AsyncPagedListDiffer<>(this, DIFF_CALLBACK);

    /**
     * Feeds the adapter's own differ, the one that the bind and count methods read.
     */
    public void submitList(PagedList<ContactItem> list) {
        differ.submitList(list);
    }

    @Override
    public int getItemCount() {
        return differ.getItemCount();
    }
}
