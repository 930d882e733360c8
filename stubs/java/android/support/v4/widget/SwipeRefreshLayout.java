// Stand-in for the support library's SwipeRefreshLayout: a FrameLayout around one scrolling child
// with a spinner on top. Pulling down while the child can't scroll up any further shows the
// spinner; let go far enough down and it stays and onRefresh is called.
package android.support.v4.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;
    private final ProgressBar spinner;
    private final int touchSlop, size, distance;
    private boolean refreshing, pulling;
    private float downX, downY;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        size = (int) (40 * density);
        // the spinner travels half as far as the finger; 64dp of travel is a refresh
        distance = (int) (64 * density);
        spinner = new ProgressBar(context);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xFFFAFAFA);
        spinner.setBackground(circle);
        int pad = (int) (8 * density);
        spinner.setPadding(pad, pad, pad, pad);
        spinner.setElevation(4 * density);
        spinner.setVisibility(GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // added after the XML child, so it draws on top of it
        addView(spinner, new LayoutParams(size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * The spinner only appears or vanishes at a fixed offset; the library animates it in and out.
     */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        spinner.setTranslationY(distance / 4);
        spinner.setVisibility(refreshing ? VISIBLE : GONE);
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Only the first color is used, as a fixed tint, and the spinner never cycles colors; the
     * library's spinner cycles through all the colors given.
     */
    public void setColorSchemeColors(int... colors) {
        spinner.setIndeterminateTintList(ColorStateList.valueOf(colors[0]));
    }

    public void setColorSchemeResources(int... colorResIds) {
        setColorSchemeColors(getContext().getColor(colorResIds[0]));
    }

    /**
     * Any visible descendant of a child that can scroll up blocks the pull; the library asks only
     * its target child, or an OnChildScrollUpCallback, which this stub lacks.
     */
    private static boolean canScrollUp(View view) {
        if (view.getVisibility() != VISIBLE) return false;
        if (view.canScrollVertically(-1)) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScrollUp(group.getChildAt(i))) return true;
            }
        }
        return false;
    }

    private void checkPull(MotionEvent event) {
        float dy = event.getY() - downY;
        if (pulling || refreshing || !isEnabled() || dy <= touchSlop || dy <= Math.abs(event.getX() - downX)) return;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != spinner && canScrollUp(getChildAt(i))) return;
        }
        pulling = true;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Pulls are found only from touches seen here; the library also takes pulls passed up by
     * nested scrolling, for example from RecyclerView.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            pulling = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            checkPull(event);
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dy = event.getY() - downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                checkPull(event);
                if (pulling) {
                    spinner.setVisibility(VISIBLE);
                    spinner.setTranslationY(Math.min(dy / 2, distance) - size);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && dy / 2 >= distance) {
                        setRefreshing(true);
                        if (listener != null) listener.onRefresh();
                    } else {
                        setRefreshing(false);
                    }
                }
                return true;
        }
        return true;
    }
}
