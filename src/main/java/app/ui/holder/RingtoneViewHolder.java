/*
 * Caches the child views of a list row so an adapter can bind data without repeated lookups. The
 * outer holder finds the container, title, artist, duration and menu views. It fills exactly one
 * of its two image fields, chosen by the isCircle flag. The nested CompactViewHolder looks up only
 * the container, title and image.
 */
package app.ui.holder;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.calterix.ringtonemanagerlite.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class RingtoneViewHolder extends RecyclerView.ViewHolder {

    public CircleImageView circleImageView;
    public AppCompatImageView imageView;
    public ConstraintLayout container;
    public AppCompatTextView titleView;
    public AppCompatTextView artistView;
    public AppCompatTextView durationView;
    public AppCompatImageView menuButton;

    /**
     * The image field not chosen stays null, so binding code must branch on the same flag it
     * passed here.
     */
    public RingtoneViewHolder(View view, boolean isCircle) {
        super(view);
        container = view.findViewById(R.id.RV_ConstraintLayout);
        titleView = view.findViewById(R.id.RV_TextView);
        artistView = view.findViewById(R.id.RV_TextView1);
        durationView = view.findViewById(R.id.RV_TextView2);
        menuButton = view.findViewById(R.id.RV_PopupMenu);
        // The same view id holds either a circular or a plain image view, depending on the layout
        if (isCircle) {
            circleImageView = view.findViewById(R.id.RV_ImageView);
        } else {
            imageView = view.findViewById(R.id.RV_ImageView);
        }
    }

    /**
     * Reuses the outer holder's view ids, so it fits any layout that contains those three views.
     */
    public static class CompactViewHolder extends RecyclerView.ViewHolder {

        public AppCompatImageView imageView;
        public ConstraintLayout container;
        public AppCompatTextView titleView;

        public CompactViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.RV_ConstraintLayout);
            titleView = view.findViewById(R.id.RV_TextView);
            imageView = view.findViewById(R.id.RV_ImageView);
        }
    }
}
