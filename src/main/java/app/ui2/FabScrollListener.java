/*
 * Hides a floating action button while a list scrolls down and shows it again when the list
 * scrolls up. The fabHidden flag starts false, assuming a visible button. It keeps repeated scroll
 * events from calling hide or show again, and a null button is ignored.
 */
package app.ui2;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class FabScrollListener extends RecyclerView.OnScrollListener {

    public FloatingActionButton fab;
    public boolean fabHidden = false;

    public FabScrollListener(FloatingActionButton fab) {
        this.fab = fab;
    }

    public final void hideFab() {
        if (!fabHidden && fab != null) {
            fabHidden = true;
            fab.hide();
        }
    }

    public final void showFab() {
        if (fabHidden && fab != null) {
            fabHidden = false;
            fab.show();
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // A dy of zero changes nothing.
        if (dy > 0) hideFab();
        else if (dy < 0) showFab();
    }
}
