/*
 * Shows a fixed settings menu whose rows come from parallel arrays of title and icon resources,
 * and opens a screen when a row is tapped. The row count follows titles, so icons must be at least
 * as long. Each row stores its position as the container's tag. onClick maps positions 0, 1 and 2
 * to the ringtone settings, support and about screens.
 */
package app.ui2;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.calterix.ringtonemanagerlite.R;
import com.calterix.ringtonemanagerlite.preferences_activity.About;
import com.calterix.ringtonemanagerlite.preferences_activity.RingtoneSettings;
import com.calterix.ringtonemanagerlite.preferences_activity.Support;

import app.ui.BaseActivity;
import app.ui.holder.RingtoneViewHolder;

public class SettingsMenuAdapter extends RecyclerView.Adapter<RingtoneViewHolder.CompactViewHolder> implements View.OnClickListener {

    public BaseActivity activity;
    /**
     * Parallel to icons: entry i gives row i's title.
     */
    public int[] titles;
    public int[] icons;

    public SettingsMenuAdapter(int[] titles, int[] icons, BaseActivity activity) {
        this.activity = activity;
        this.titles = titles;
        this.icons = icons;
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    @Override
    public RingtoneViewHolder.CompactViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = activity.getLayoutInflater().inflate(R.layout.recycler_list_item_three, viewGroup, false);
        return new RingtoneViewHolder.CompactViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RingtoneViewHolder.CompactViewHolder holder, int i) {
        holder.titleView.setText(titles[i]);
        holder.imageView.setImageResource(icons[i]);
        // Icons share the songs list's highlight tint.
        holder.imageView.setColorFilter(SongsAdapter.HIGHLIGHT_COLOR);
        holder.container.setBackgroundResource(activity.getItemBackground());
        holder.container.setTag(i);
        holder.container.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The tag holds the position of the clicked entry
        switch ((int) v.getTag()) {
            // Only this screen receives the premium flag as its transition extra.
            case 0:
                Intent i = new Intent(activity, RingtoneSettings.class);
                i.putExtra("com.calterix.ringtonemanagerlite.transition", activity.isPremium());
                activity.startActivity(i);
                break;
            case 1:
                activity.startActivity(new Intent(activity, Support.class));
                break;
            // Positions above 2 match no case, so tapping them does nothing.
            case 2:
                activity.startActivity(new Intent(activity, About.class));
                break;
        }
    }
}
