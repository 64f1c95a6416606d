/*
 * Fills a list with exactly one row that shows the given string and image resources.
 */
package app.ui2;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.calterix.ringtonemanagerlite.R;

import app.ui.BaseActivity;

public class EmptyStateAdapter extends RecyclerView.Adapter<EmptyStateAdapter.EmptyViewHolder> {

    public int imageRes, textRes;
    public BaseActivity activity;

    /**
     * The text resource comes before the image resource here, unlike in the field declaration.
     */
    public EmptyStateAdapter(BaseActivity activity, int textRes, int imageRes) {
        this.activity = activity;
        this.imageRes = imageRes;
        this.textRes = textRes;
    }

    @Override
    public int getItemCount() {
        // There is always one row, whatever the data.
        return 1;
    }

    @Override
    public EmptyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = activity.getLayoutInflater().inflate(R.layout.empty_list_item, viewGroup, false);
        return new EmptyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(EmptyViewHolder holder, int i) {
        holder.textView.setText(textRes);
        holder.imageView.setImageResource(imageRes);
    }

    /**
     * Looks up the text and image views by id once, when the row is inflated.
     */
    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public AppCompatTextView textView;
        public AppCompatImageView imageView;

        public EmptyViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.RV_TextView);
            imageView = itemView.findViewById(R.id.RV_ImageView);
        }
    }
}
