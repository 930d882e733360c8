// Stands in for the support library's android.support.v7.widget.LinearLayoutManager (vertical only).
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    /**
     * The library also defines HORIZONTAL (0); this stub declares only VERTICAL.
     */
    public static final int VERTICAL = 1;

    public LinearLayoutManager(Context context) {
    }

    // Rows are always stacked vertically.
    public void setOrientation(int orientation) {
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (rv != null) rv.fill();
    }

    public int findFirstVisibleItemPosition() {
        return rv == null ? RecyclerView.NO_POSITION : rv.visibleRow(true);
    }

    public int findLastVisibleItemPosition() {
        return rv == null ? RecyclerView.NO_POSITION : rv.visibleRow(false);
    }
}
