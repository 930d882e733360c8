// Stands in for the support library's android.support.v7.widget.helper.ItemTouchHelper: long-press drag only, no swipe.
package android.support.v7.widget.helper;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A long press on a row picks it up; the row follows the finger, and each time its centre crosses
 * a neighbour the callback's onMove is asked to swap them. Lifting the finger puts it down.
 */
public class ItemTouchHelper implements RecyclerView.OnItemTouchListener {

    public static final int UP = 1;
    public static final int DOWN = 1 << 1;
    public static final int ACTION_STATE_IDLE = 0;
    public static final int ACTION_STATE_DRAG = 2;

    private final Callback callback;
    private RecyclerView rv;
    private GestureDetector detector;
    private RecyclerView.ViewHolder selected;
    private float startY, lastY;
    private int startTop;

    // Keeps the picked row under the finger when the list lays it out in a new slot.
    private final View.OnLayoutChangeListener follow = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
            v.setTranslationY(startTop + lastY - startY - t);
        }
    };

    public ItemTouchHelper(Callback callback) {
        this.callback = callback;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        rv = recyclerView;
        rv.addOnItemTouchListener(this);
        detector = new GestureDetector(rv.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                pick(e);
            }
        });
    }

    /**
     * Only long-press drag is started here; unlike the library's ItemTouchHelper, a swipe is never
     * started, so onSwiped and isItemViewSwipeEnabled are never called.
     */
    private void pick(MotionEvent e) {
        if (selected != null || !callback.isLongPressDragEnabled()) return;
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        RecyclerView.ViewHolder vh = child == null ? null : rv.getChildViewHolder(child);
        // Only the up and down drag flags count here; left and right dragging, which the library
        // supports, is ignored.
        if (vh == null || vh.getAdapterPosition() == RecyclerView.NO_POSITION
                || (callback.getMovementFlags(rv, vh) >> 16 & (UP | DOWN)) == 0) return;
        selected = vh;
        startY = lastY = e.getY();
        startTop = child.getTop();
        child.setTranslationZ(8 * child.getResources().getDisplayMetrics().density);
        child.addOnLayoutChangeListener(follow);
        if (rv.getParent() != null) rv.getParent().requestDisallowInterceptTouchEvent(true);
        callback.onSelectedChanged(vh, ACTION_STATE_DRAG);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (selected == null) {
            detector.onTouchEvent(e);
            return false;
        }
        onTouchEvent(rv, e);
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) move(e.getY());
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) drop();
    }

    /**
     * Unlike the library, the list does not auto-scroll when the row nears an edge.
     */
    private void move(float y) {
        View v = selected.itemView;
        lastY = y;
        v.setTranslationY(startTop + y - startY - v.getTop());
        float center = v.getTop() + v.getTranslationY() + v.getHeight() / 2f;
        int pos = selected.getAdapterPosition();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            RecyclerView.ViewHolder target = rv.getChildViewHolder(c);
            if (c == v || target == null || center < c.getTop() || center >= c.getBottom()) continue;
            int to = target.getAdapterPosition();
            // Only a neighbour laid out on the side the row moves to (not one waiting for layout).
            if (to != RecyclerView.NO_POSITION && to != pos && (to < pos ? c.getTop() < v.getTop() : c.getTop() > v.getTop())) {
                callback.onMove(rv, selected, target);
            }
            break;
        }
    }

    private void drop() {
        RecyclerView.ViewHolder vh = selected;
        selected = null;
        vh.itemView.removeOnLayoutChangeListener(follow);
        callback.clearView(rv, vh);
        callback.onSelectedChanged(null, ACTION_STATE_IDLE);
    }

    public abstract static class Callback {

        public abstract int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target);

        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

        public boolean isLongPressDragEnabled() {
            return true;
        }

        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        }

        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            viewHolder.itemView.setTranslationY(0);
            viewHolder.itemView.setTranslationZ(0);
        }

        // Idle byte: all directions; byte 1: swipe directions; byte 2: drag directions.
        public static int makeMovementFlags(int dragFlags, int swipeFlags) {
            return (dragFlags | swipeFlags) | swipeFlags << 8 | dragFlags << 16;
        }
    }
}
