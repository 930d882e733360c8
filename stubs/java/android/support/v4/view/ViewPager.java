// Stand-in for the support library's ViewPager: shows the current page full size, keeps its two
// neighbours built beside it, and pages on a horizontal swipe.
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewPager extends ViewGroup {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public interface PageTransformer {
        void transformPage(View page, float position);
    }

    private PagerAdapter adapter;
    private final SparseArray<View> pages = new SparseArray<>();
    private final ArrayList<OnPageChangeListener> listeners = new ArrayList<>();
    private PageTransformer transformer;
    private int current;
    private boolean dragging;
    private float downX, downY;
    private VelocityTracker velocity;
    private final int touchSlop, flingVelocity;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        flingVelocity = (int) (400 * getResources().getDisplayMetrics().density);
    }

    public void setAdapter(final PagerAdapter adapter) {
        this.adapter = adapter;
        current = 0;
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if (ViewPager.this.adapter == adapter) populate();
            }
        });
        populate();
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    /**
     * reverseDrawingOrder is ignored; the library uses it to order the pages' drawing.
     */
    public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer) {
        this.transformer = transformer;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public int getCurrentItem() {
        return current;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    /**
     * Moves straight to the page (no animation); onPageSelected fires when the page changes.
     */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() <= 0) return;
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean changed = item != current;
        current = item;
        populate();
        scrollTo(current * getWidth(), 0);
        if (changed) {
            for (int i = 0; i < listeners.size(); i++) listeners.get(i).onPageSelected(item);
        }
    }

    // Builds the pages current-1..current+1 and gives back the others.
    private void populate() {
        int count = adapter.getCount();
        if (current >= count) current = Math.max(0, count - 1);
        for (int i = pages.size() - 1; i >= 0; i--) {
            int position = pages.keyAt(i);
            if (position >= count || Math.abs(position - current) > 1) {
                View page = pages.valueAt(i);
                pages.removeAt(i);
                adapter.destroyItem(this, position, page);
            }
        }
        for (int position = Math.max(0, current - 1); position <= Math.min(count - 1, current + 1); position++) {
            if (pages.get(position) == null) pages.put(position, adapter.instantiateItem(this, position));
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).measure(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < pages.size(); i++) {
            int left = pages.keyAt(i) * width;
            pages.valueAt(i).layout(left, 0, left + width, b - t);
        }
        if (!dragging) scrollTo(current * width, 0);
        transformPages();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        transformPages();
    }

    private void transformPages() {
        if (transformer == null || getWidth() == 0) return;
        for (int i = 0; i < pages.size(); i++) {
            View page = pages.valueAt(i);
            transformer.transformPage(page, (page.getLeft() - getScrollX()) / (float) getWidth());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            float dx = Math.abs(event.getX() - downX);
            // Unlike the library, this does not first ask whether a child can scroll horizontally
            // itself, so such a swipe is taken from the child.
            if (dx > touchSlop && dx > Math.abs(event.getY() - downY)) startDrag();
        }
        return dragging;
    }

    private void startDrag() {
        dragging = true;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        for (int i = 0; i < listeners.size(); i++) listeners.get(i).onPageScrollStateChanged(1);
    }

    /**
     * The pages follow the finger; on release a drag past a third of the width, or a fling, goes
     * to the neighbour on that side, anything less springs back.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null || adapter.getCount() == 0) return false;
        if (velocity == null) velocity = VelocityTracker.obtain();
        velocity.addMovement(event);
        int width = getWidth();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getX() - downX) > touchSlop) startDrag();
                if (dragging && width > 0) {
                    int min = Math.max(0, current - 1) * width, max = Math.min(adapter.getCount() - 1, current + 1) * width;
                    scrollTo((int) Math.max(min, Math.min(max, current * width + downX - event.getX())), 0);
                    int position = getScrollX() / width, offset = getScrollX() - position * width;
                    // onPageScrolled fires only while a finger drags. The library also reports it
                    // during settling and programmatic scrolls, but setCurrentItem here sends
                    // nothing but onPageSelected.
                    for (int i = 0; i < listeners.size(); i++) listeners.get(i).onPageScrolled(position, offset / (float) width, offset);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    velocity.computeCurrentVelocity(1000);
                    float dx = event.getX() - downX, v = velocity.getXVelocity();
                    int target = current;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP
                            && (Math.abs(dx) > width / 3 || (Math.abs(v) > flingVelocity && Math.abs(dx) > touchSlop && v * dx > 0))) {
                        target = dx < 0 ? current + 1 : current - 1;
                    }
                    dragging = false;
                    // No settling state is reported between release and rest, unlike the library,
                    // since setCurrentItem below jumps without animation.
                    for (int i = 0; i < listeners.size(); i++) listeners.get(i).onPageScrollStateChanged(0);
                    setCurrentItem(target, true);
                }
                velocity.recycle();
                velocity = null;
                break;
        }
        return true;
    }
}
