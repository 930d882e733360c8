// Stand-in for the support library's DrawerLayout: a FrameLayout whose child with
// layout_gravity start (or left) is the drawer. It is hidden until openDrawer and then lies over
// the content; closeDrawers, or a touch beside it, hides it again.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private View drawer() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int gravity = ((LayoutParams) child.getLayoutParams()).gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
            if (gravity == Gravity.START || gravity == Gravity.LEFT) return child;
        }
        return null;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        closeDrawers();
    }

    /**
     * The gravity argument is ignored here and the start or left drawer always opens; the support
     * DrawerLayout opens the drawer matching it.
     */
    public void openDrawer(int gravity) {
        View drawer = drawer();
        if (drawer != null) {
            drawer.setVisibility(VISIBLE);
            drawer.bringToFront();
        }
    }

    public void closeDrawers() {
        View drawer = drawer();
        if (drawer != null) drawer.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        View drawer = drawer();
        if (drawer != null && drawer.getVisibility() == VISIBLE && event.getActionMasked() == MotionEvent.ACTION_DOWN
                && (event.getX() < drawer.getLeft() || event.getX() > drawer.getRight())) {
            closeDrawers();
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }
}
