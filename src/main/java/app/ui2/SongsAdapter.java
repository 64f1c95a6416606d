/*
 * Lists audio files from a paged list; each row shows the title, length, artist and album, plus a
 * label for the kind of audio. Tapping a row opens the audio editor. The row's menu button offers
 * setting the file as ringtone, alarm or notification, opening it in the editor, or deleting it.
 * Deleting asks for confirmation, removes the media-store entry and then the file, and on success
 * tells the activity to query its ringtones again. As in the contact list, rows come from the
 * adapter's own differ, which submitList feeds.
 */
package app.ui2;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.paging.AsyncPagedListDiffer;
import androidx.paging.PagedList;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.calterix.ringtonemanagerlite.AudioEditor;
import com.calterix.ringtonemanagerlite.R;
import com.calterix.ringtonemanagerlite.RingtoneManager;

import java.io.File;

import app.media.MediaQuery;
import app.model.MediaItem;
import app.ui.BaseActivity;
import app.ui.holder.RingtoneViewHolder;

public class SongsAdapter extends PagedListAdapter<MediaItem, RingtoneViewHolder>
        implements View.OnClickListener {

    public BaseActivity activity;
    /**
     * Parsed once and shared as the icon tint here and in the settings menu.
     */
    public static final int HIGHLIGHT_COLOR = Color.parseColor("#B388FF");

    public SongsAdapter(BaseActivity activity) {
        super(new SongDiffCallback());
        this.activity = activity;
    }

    @Override
    public RingtoneViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = activity.getLayoutInflater().inflate(R.layout.recycler_list_item_one, viewGroup, false);
        return new RingtoneViewHolder(v, false);
    }

    @Override
    public void onBindViewHolder(RingtoneViewHolder holder, int i) {
        String title = "";
        String subtitle = "";
        String duration = "";
        MediaItem item = differ.getItem(i);
        if (item != null) {
            title = item.title;
            // Integer division: 65,400 ms becomes 65 s, then minutes 1 and seconds 5, written as
            // 1:5.
            int seconds = item.duration / 1000;
            int minutes = seconds / 60;
            seconds = seconds % 60;
            subtitle = minutes + ":" + seconds + " | " + item.artist + " - " + item.album;
            // The duration view shows the kind of audio, not its length, which sits in the
            // subtitle.
            duration = describeType(item);
        }

        holder.titleView.setText(title);
        holder.artistView.setText(subtitle);
        holder.durationView.setText(duration);
        holder.imageView.setColorFilter(HIGHLIGHT_COLOR);
        // Both the menu button and the container carry the item as their tag, and onClick tells
        // them apart by view id.
        holder.menuButton.setTag(item);
        holder.menuButton.setOnClickListener(this);
        holder.container.setBackgroundResource(activity.getItemBackground());
        holder.container.setTag(item);
        holder.container.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.RV_ConstraintLayout) {
            MediaItem item = (MediaItem) v.getTag();
            // Rows not yet loaded bind a null item, so their taps do nothing.
            if (item != null)
                openEditor(String.valueOf(item.id), item.title, item.path);
        } else if (id == R.id.RV_PopupMenu) {
            final MediaItem item = (MediaItem) v.getTag();
            if (item != null) {
                // The popup is anchored on the tapped button, and each choice runs handleMenuItem
                // with this row's item.
                PopupMenu popupMenu = new PopupMenu(activity, v);
                popupMenu.getMenuInflater().inflate(R.menu.songs_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        return handleMenuItem(menuItem.getItemId(), item);
                    }
                });
                popupMenu.show();
            }
        }
    }

    /**
     * Returns true for each of the five handled menu entries and false for any other id.
     */
    public final boolean handleMenuItem(int itemId, MediaItem item) {
        switch (itemId) {
            case R.id.rv_menu_set_ringtone:
                // Each set entry passes the media-store id, along with the system RingtoneManager
                // type for that slot, to the activity.
                activity.setRingtoneOrRequest(String.valueOf(item.id), android.media.RingtoneManager.TYPE_RINGTONE);
                return true;
            case R.id.rv_menu_set_alarm:
                activity.setRingtoneOrRequest(String.valueOf(item.id), android.media.RingtoneManager.TYPE_ALARM);
                return true;
            case R.id.rv_menu_set_notification:
                activity.setRingtoneOrRequest(String.valueOf(item.id), android.media.RingtoneManager.TYPE_NOTIFICATION);
                return true;
            case R.id.rv_menu_open:
                openEditor(String.valueOf(item.id), item.title, item.path);
                return true;
            case R.id.rv_menu_delete:
                confirmDelete(String.valueOf(item.id), item.path);
                return true;
        }
        return false;
    }

    /**
     * Starts the editor for a result with request code 10, passing id, title, path, edit type 1
     * and the premium flag as extras.
     */
    public final void openEditor(String id, String title, String path) {
        Intent i = new Intent(activity, AudioEditor.class);
        i.putExtra("audiowave_song_id", id);
        i.putExtra("audiowave_song_title", title);
        i.putExtra("audiowave_song_path", path);
        i.putExtra("audio_edit_type", 1);
        i.putExtra("com.calterix.ringtonemanagerlite.transition", activity.isPremium());
        activity.startActivityForResult(i, 10);
    }

    public final void confirmDelete(final String id, final String path) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.alert);
        builder.setMessage(R.string.song_delete_msg);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Remove the media store entry first, then the file itself
                Uri uri = Uri.withAppendedPath(MediaQuery.AUDIO_URI, id);
                // The media row is deleted through its content URI, which is the audio table URI
                // with the id appended. The file is deleted only if that removes a row.
                if (activity.getContentResolver().delete(uri, null, null) > 0)
                    if (deleteFile(path)) {
                        dialogInterface.dismiss();
                        activity.showSnackbar(R.string.successfully_deleted);
                        ((RingtoneManager) activity).queryRingtones(null);
                    }
                    else {
                        dialogInterface.dismiss();
                        activity.showSnackbar(R.string.unable_to_delete);
                    }
                else {
                    dialogInterface.dismiss();
                    activity.showSnackbar(R.string.unable_to_delete);
                }
            }
        });
        builder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    public final boolean deleteFile(String path) {
        File file = new File(path);
        // A file that is already missing, as when the library's delete removed it, counts as deleted.
        return !file.exists() || file.delete();
    }

    /**
     * Items match by media-store id; contents match by MediaItem's equals.
     */
    public static class SongDiffCallback extends DiffUtil.ItemCallback<MediaItem> {

        @Override
        public boolean areContentsTheSame(MediaItem oldItem, MediaItem newItem) {
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areItemsTheSame(MediaItem oldItem, MediaItem newItem) {
            return oldItem.id == newItem.id;
        }
    }

    /**
     * Flags are checked in the order song, alarm, notification, ringtone. So an entry marked both
     * alarm and ringtone reads as alarm, and one with no flag reads as song.
     */
    public final String describeType(MediaItem item) {
        if (item.isSong)
            return activity.getString(R.string.song);
        else if (item.isAlarm)
            return activity.getString(R.string.alarm);
        else if (item.isNotification)
            return activity.getString(R.string.notification);
        else if (item.isRingtone)
            return activity.getString(R.string.ringtone);
        else
            return activity.getString(R.string.song);
    }

    // Supplies the items and the item count shown by this adapter
    public AsyncPagedListDiffer<MediaItem> differ = new AsyncPagedListDiffer<>(this, new SongDiffCallback());

    /**
     * Feeds the adapter's own differ, which the bind and item count methods read from.
     */
    public void submitList(PagedList<MediaItem> list) {
        differ.submitList(list);
    }

    @Override
    public int getItemCount() {
        return differ.getItemCount();
    }

}
