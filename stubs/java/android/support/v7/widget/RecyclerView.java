// Stands in for the support library's android.support.v7.widget.RecyclerView: a small vertical list.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * Rows are stacked top to bottom from an anchor (the first row drawn and its offset). Only rows
 * that reach into the view are bound and attached; rows that leave go to a pool per view type.
 */
public class RecyclerView extends ViewGroup {

    public static final int NO_POSITION = -1;
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private Adapter adapter;
    private LayoutManager layout;
    private OnScrollListener scrollListener;
    private final ArrayList<OnItemTouchListener> touchListeners = new ArrayList<>();
    private OnItemTouchListener activeTouch;
    private final ArrayList<ViewHolder> attached = new ArrayList<>();
    /**
     * Free holders per view type. This pool has no size limit, while the library's pool keeps at
     * most five per type by default.
     */
    private final SparseArray<ArrayList<ViewHolder>> pool = new SparseArray<>();
    private final Recycler recycler = new Recycler();
    private final State state = new State();
    // First row drawn, and its top relative to the top padding (0 or less once scrolled).
    private int firstPos, firstOff;
    private boolean filling, jumped, dragging;
    private int scrollState = SCROLL_STATE_IDLE, flingY;
    private float downY, lastY;
    private final int touchSlop, minFling, maxFling;
    private VelocityTracker velocity;
    private final OverScroller scroller;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFling = vc.getScaledMinimumFlingVelocity();
        maxFling = vc.getScaledMaximumFlingVelocity();
        scroller = new OverScroller(context);
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) this.adapter.rv = null;
        for (ViewHolder h : attached) h.position = NO_POSITION;
        attached.clear();
        pool.clear();
        removeAllViews();
        this.adapter = adapter;
        if (adapter != null) adapter.rv = this;
        firstPos = firstOff = 0;
        requestLayout();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        this.layout = layout;
        if (layout != null) layout.rv = this;
        requestLayout();
    }

    /**
     * Ignored: rows here never animate. The library animates changes with a DefaultItemAnimator
     * unless told otherwise.
     */
    public void setItemAnimator(ItemAnimator animator) {
    }

    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    public void addOnItemTouchListener(OnItemTouchListener listener) {
        touchListeners.add(listener);
    }

    public void scrollToPosition(int position) {
        firstPos = Math.max(position, 0);
        firstOff = 0;
        jumped = true;
        requestLayout();
    }

    /**
     * A view that is not an attached row gives null here. The library throws
     * IllegalArgumentException when the view has a different parent.
     */
    public ViewHolder getChildViewHolder(View child) {
        for (ViewHolder h : attached) if (h.itemView == child) return h;
        return null;
    }

    public int getChildAdapterPosition(View child) {
        ViewHolder h = getChildViewHolder(child);
        return h == null ? NO_POSITION : h.position;
    }

    public View findChildViewUnder(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View v = getChildAt(i);
            float tx = v.getTranslationX(), ty = v.getTranslationY();
            if (x >= v.getLeft() + tx && x < v.getRight() + tx && y >= v.getTop() + ty && y < v.getBottom() + ty) return v;
        }
        return null;
    }

    @Override
    public void requestLayout() {
        if (!filling) super.requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // wrap_content gets the whole size offered here, because getDefaultSize returns the spec
        // size for AT_MOST as for EXACTLY. In the library, LinearLayoutManager measures the list
        // to fit its rows.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec), getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (layout != null) layout.onLayoutChildren(recycler, state);
        if (jumped) {
            jumped = false;
            if (scrollListener != null) scrollListener.onScrolled(this, 0, 0);
        }
    }

    /** Binds and places the rows that reach into the view; called by the layout manager. */
    void fill() {
        filling = true;
        try {
            int count = adapter == null ? 0 : adapter.getItemCount();
            ArrayList<ViewHolder> rows = new ArrayList<>();
            for (int pass = 0; pass < 2 && count > 0 && getHeight() > 0; pass++) {
                rows.clear();
                settle(count);
                int y = getPaddingTop() + firstOff, pos = firstPos;
                for (; pos < count && y < getHeight(); pos++) {
                    ViewHolder h = row(pos);
                    rows.add(h);
                    View v = h.itemView;
                    MarginLayoutParams lp = (MarginLayoutParams) v.getLayoutParams();
                    int left = getPaddingLeft() + lp.leftMargin;
                    y += lp.topMargin;
                    v.layout(left, y, left + v.getMeasuredWidth(), y + v.getMeasuredHeight());
                    y += v.getMeasuredHeight() + lp.bottomMargin;
                }
                // The end of the list stays on the bottom edge while rows above can fill the gap.
                int gap = getHeight() - getPaddingBottom() - y;
                if (pos < count || gap <= 0 || (firstPos == 0 && firstOff >= 0)) break;
                firstOff += gap;
            }
            for (int i = attached.size() - 1; i >= 0; i--) {
                if (!rows.contains(attached.get(i))) recycle(attached.get(i));
            }
        } finally {
            filling = false;
        }
        invalidate();
    }

    // Moves the anchor so that its row is the first one reaching below the top edge.
    private void settle(int count) {
        if (firstPos >= count) {
            firstPos = count - 1;
            firstOff = 0;
        }
        while (firstPos > 0 && getPaddingTop() + firstOff > 0) {
            firstPos--;
            firstOff -= height(row(firstPos));
        }
        if (firstPos == 0 && firstOff > 0) firstOff = 0;
        while (firstPos < count - 1) {
            ViewHolder h = row(firstPos);
            int height = height(h);
            if (getPaddingTop() + firstOff + height > 0) break;
            firstOff += height;
            firstPos++;
            recycle(h);
        }
    }

    private int height(ViewHolder h) {
        MarginLayoutParams lp = (MarginLayoutParams) h.itemView.getLayoutParams();
        return h.itemView.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    // The attached holder of a position, or one from the pool or the adapter; bound and measured.
    private ViewHolder row(int pos) {
        int type = adapter.getItemViewType(pos);
        ViewHolder h = null;
        for (ViewHolder a : attached) if (a.position == pos) h = a;
        if (h != null && h.type != type) {
            recycle(h);
            h = null;
        }
        if (h == null) {
            ArrayList<ViewHolder> free = pool.get(type);
            h = free != null && !free.isEmpty() ? free.remove(free.size() - 1) : adapter.onCreateViewHolder(this, type);
            h.type = type;
            h.position = pos;
            h.dirty = true;
            ViewGroup.LayoutParams lp = h.itemView.getLayoutParams();
            addViewInLayout(h.itemView, -1, checkLayoutParams(lp) ? lp : lp == null ? generateDefaultLayoutParams() : generateLayoutParams(lp), true);
            attached.add(h);
        }
        if (h.dirty) {
            adapter.onBindViewHolder(h, pos);
            h.dirty = false;
        }
        View v = h.itemView;
        MarginLayoutParams lp = (MarginLayoutParams) v.getLayoutParams();
        int wSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin, lp.width);
        // MATCH_PARENT rows take the whole list area (ProgressAdapter, EmptyAdapter).
        int hSpec = lp.height == LayoutParams.MATCH_PARENT
                ? MeasureSpec.makeMeasureSpec(Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom() - lp.topMargin - lp.bottomMargin), MeasureSpec.EXACTLY)
                : getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.height);
        v.measure(wSpec, hSpec);
        return h;
    }

    private void recycle(ViewHolder h) {
        attached.remove(h);
        removeViewInLayout(h.itemView);
        h.position = NO_POSITION;
        h.dirty = true;
        ArrayList<ViewHolder> free = pool.get(h.type);
        if (free == null) pool.put(h.type, free = new ArrayList<>());
        free.add(h);
    }

    // Adapter notifications: rows in the range are bound again at the next layout.
    void changed(int start, int count) {
        for (ViewHolder h : attached) if (h.position >= start && h.position - start < count) h.dirty = true;
        requestLayout();
    }

    // A moved row keeps its holder, so a dragged row follows its new position.
    void moved(int from, int to) {
        for (ViewHolder h : attached) {
            int p = h.position;
            if (p == from) h.position = to;
            else if (from < to && p > from && p <= to) h.position = p - 1;
            else if (from > to && p >= to && p < from) h.position = p + 1;
        }
        requestLayout();
    }

    /** First or last row at least partly inside the padded area, or NO_POSITION. */
    int visibleRow(boolean first) {
        int top = getPaddingTop(), bottom = getHeight() - getPaddingBottom(), found = NO_POSITION;
        for (ViewHolder h : attached) {
            View v = h.itemView;
            if (h.position == NO_POSITION || v.getBottom() <= top || v.getTop() >= bottom) continue;
            if (found == NO_POSITION || (first ? h.position < found : h.position > found)) found = h.position;
        }
        return found;
    }

    @Override
    public void scrollBy(int x, int y) {
        scrollVerticallyBy(y);
    }

    // Scrolls the rows by dy (positive shows later rows); returns how far they really moved.
    private int scrollVerticallyBy(int dy) {
        if (dy == 0 || attached.isEmpty()) return 0;
        // The row farthest along the scroll direction stays on screen and shows the distance.
        ViewHolder ref = attached.get(0);
        for (ViewHolder h : attached) if (dy > 0 ? h.position > ref.position : h.position < ref.position) ref = h;
        int refPos = ref.position, before = ref.itemView.getTop();
        firstOff -= dy;
        fill();
        int moved = attached.contains(ref) && ref.position == refPos ? before - ref.itemView.getTop() : dy;
        if (moved != 0 && scrollListener != null) scrollListener.onScrolled(this, 0, moved);
        return moved;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        if (attached.isEmpty()) return false;
        if (direction < 0) return firstPos > 0 || firstOff < 0;
        ViewHolder last = attached.get(0);
        for (ViewHolder h : attached) if (h.position > last.position) last = h;
        return last.position < adapter.getItemCount() - 1 || last.itemView.getBottom() > getHeight() - getPaddingBottom();
    }

    private void setScrollState(int newState) {
        if (scrollState == newState) return;
        scrollState = newState;
        if (scrollListener != null) scrollListener.onScrollStateChanged(this, newState);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (activeTouch == null) {
            for (OnItemTouchListener l : touchListeners) {
                if (l.onInterceptTouchEvent(this, e)) {
                    activeTouch = l;
                    break;
                }
            }
            if (activeTouch == null) return super.dispatchTouchEvent(e);
            // A listener took the gesture (a drag): rows and scrolling get a cancel.
            MotionEvent cancel = MotionEvent.obtain(e);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        } else {
            activeTouch.onTouchEvent(this, e);
        }
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) activeTouch = null;
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        track(e);
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            lastY = downY = e.getY();
            dragging = false;
            // A touch during a fling stops it and keeps the gesture for scrolling.
            if (scrollState == SCROLL_STATE_SETTLING) {
                scroller.forceFinished(true);
                startDrag();
            }
        } else if (action == MotionEvent.ACTION_MOVE && !dragging && Math.abs(e.getY() - downY) > touchSlop) {
            lastY = e.getY();
            startDrag();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        track(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = downY = e.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(e.getY() - downY) > touchSlop) {
                    lastY = e.getY();
                    startDrag();
                }
                if (dragging) {
                    int dy = (int) (lastY - e.getY());
                    lastY -= dy;
                    scrollVerticallyBy(dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
                velocity.computeCurrentVelocity(1000, maxFling);
                int vy = (int) -velocity.getYVelocity();
                if (dragging && Math.abs(vy) > minFling) fling(vy);
                else setScrollState(SCROLL_STATE_IDLE);
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                setScrollState(SCROLL_STATE_IDLE);
                endTouch();
                return true;
        }
        return true;
    }

    private void track(MotionEvent e) {
        if (velocity == null) velocity = VelocityTracker.obtain();
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) velocity.clear();
        velocity.addMovement(e);
    }

    private void endTouch() {
        dragging = false;
        if (velocity != null) velocity.clear();
    }

    /**
     * There is no nested scrolling here: this only asks the parent not to intercept. The library's
     * RecyclerView also dispatches nested scrolls to parents such as SwipeRefreshLayout.
     */
    private void startDrag() {
        dragging = true;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        setScrollState(SCROLL_STATE_DRAGGING);
    }

    private void fling(int vy) {
        setScrollState(SCROLL_STATE_SETTLING);
        flingY = 0;
        // The fling has no edge glow here. It stops when scrollVerticallyBy can no longer move the
        // rows.
        scroller.fling(0, 0, 0, vy, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        postOnAnimation(flinger);
    }

    private final Runnable flinger = new Runnable() {
        @Override
        public void run() {
            if (scrollState != SCROLL_STATE_SETTLING) return;
            if (scroller.computeScrollOffset()) {
                int dy = scroller.getCurrY() - flingY;
                flingY = scroller.getCurrY();
                if (dy == 0 || scrollVerticallyBy(dy) != 0) {
                    postOnAnimation(this);
                    return;
                }
                scroller.forceFinished(true);
            }
            setScrollState(SCROLL_STATE_IDLE);
        }
    };

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView rv;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (rv != null) rv.changed(0, Integer.MAX_VALUE);
        }

        public final void notifyItemChanged(int position) {
            notifyItemRangeChanged(position, 1);
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            if (rv != null) rv.changed(positionStart, itemCount);
        }

        /**
         * Inserts do not shift attached rows' positions here; every attached row is just bound
         * again at its old position. The library shifts positions and animates the new rows.
         */
        public final void notifyItemInserted(int position) {
            notifyDataSetChanged();
        }

        /**
         * Same as notifyItemInserted: a full rebind of the attached rows, with no shift and no
         * animation.
         */
        public final void notifyItemRangeInserted(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        public final void notifyItemMoved(int fromPosition, int toPosition) {
            if (rv != null) rv.moved(fromPosition, toPosition);
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION, type;
        boolean dirty = true;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    /** Sees every touch first; once onInterceptTouchEvent returns true it gets the rest of the gesture. */
    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);

        void onTouchEvent(RecyclerView rv, MotionEvent e);
    }

    public abstract static class LayoutManager {
        RecyclerView rv;

        public void onLayoutChildren(Recycler recycler, State state) {
        }

        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /**
     * Empty here, although the library's Recycler hands out and takes back views. This stub does
     * that work in row and recycle.
     */
    public static class Recycler {
    }

    /**
     * Empty here, although the library's State carries item counts and layout flags to the layout
     * manager.
     */
    public static class State {
    }

    public abstract static class ItemAnimator {
    }
}
