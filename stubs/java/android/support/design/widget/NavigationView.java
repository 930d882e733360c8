// Stand-in for the design library's NavigationView: a vertical LinearLayout holding the header
// (app:headerLayout) and one row per visible item of the menu (app:menu).
package android.support.design.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import dev.garsator.music.R;

public class NavigationView extends LinearLayout {

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    private static final int[] CHECKED = {android.R.attr.state_checked};
    private static final int[] UNCHECKED = {};

    private final Menu menu;
    private final LinearLayout rows;
    private View header;
    private OnNavigationItemSelectedListener listener;
    private ColorStateList textColor, iconTint;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Only app:headerLayout and app:menu are read here; the library also reads XML attributes
        // such as app:itemTextColor, app:itemIconTint and app:itemBackground, which this stub
        // ignores, so item colours come only from the setters.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NavigationView);
        int headerLayout = a.getResourceId(R.styleable.NavigationView_headerLayout, 0);
        int menuRes = a.getResourceId(R.styleable.NavigationView_menu, 0);
        a.recycle();
        if (headerLayout != 0) {
            header = LayoutInflater.from(context).inflate(headerLayout, this, false);
            addView(header);
        }
        rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(rows);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        menu = new PopupMenu(context, this).getMenu();
        if (menuRes != 0) {
            new MenuInflater(context).inflate(menuRes, menu);
        }
        // The rows are built once, for the top-level items present now. Unlike the library, which
        // shows items added to getMenu() later and lists a submenu's items under a subheader, this
        // stub shows neither.
        for (int i = 0; i < menu.size(); i++) {
            rows.addView(createRow(menu.getItem(i)));
        }
        refresh();
    }

    private View createRow(final MenuItem item) {
        float dp = getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding((int) (16 * dp), 0, (int) (16 * dp), 0);
        row.setMinimumHeight((int) (48 * dp));
        row.setTag(item);
        ImageView icon = new ImageView(getContext());
        icon.setImageDrawable(item.getIcon());
        icon.setVisibility(item.getIcon() == null ? GONE : VISIBLE);
        LayoutParams iconParams = new LayoutParams((int) (24 * dp), (int) (24 * dp));
        iconParams.setMarginEnd((int) (32 * dp));
        row.addView(icon, iconParams);
        TextView title = new TextView(getContext());
        title.setTextSize(14);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        View action = item.getActionView();
        if (action != null) {
            if (action.getParent() != null) {
                ((ViewGroup) action.getParent()).removeView(action);
            }
            row.addView(action, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped item is checked only when the listener accepts it.
                if (listener != null && listener.onNavigationItemSelected(item)) {
                    // The library checks a tapped item only when it is checkable; this stub checks
                    // it whenever the listener returns true.
                    item.setChecked(true);
                }
                refresh();
            }
        });
        return row;
    }

    /**
     * The menu cannot tell this view about later setVisible/setTitle/setChecked calls, so the
     * rows are brought up to date on each measure, when shown again, and after each change made
     * through this view.
     */
    private void refresh() {
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            MenuItem item = (MenuItem) row.getTag();
            row.setVisibility(item.isVisible() ? VISIBLE : GONE);
            int[] state = item.isChecked() ? CHECKED : UNCHECKED;
            row.setBackgroundColor(item.isChecked() ? 0x14000000 : 0);
            TextView title = (TextView) row.getChildAt(1);
            if (!TextUtils.equals(title.getText(), item.getTitle())) {
                title.setText(item.getTitle());
            }
            if (textColor != null) {
                title.setTextColor(textColor.getColorForState(state, textColor.getDefaultColor()));
            }
            if (iconTint != null) {
                ((ImageView) row.getChildAt(0)).setColorFilter(iconTint.getColorForState(state, iconTint.getDefaultColor()));
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        refresh();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE && rows != null) {
            refresh();
        }
    }

    public Menu getMenu() {
        return menu;
    }

    public View getHeaderView(int index) {
        return index == 0 ? header : null;
    }

    public void setCheckedItem(int id) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setChecked(true);
        }
        refresh();
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setItemTextColor(ColorStateList textColor) {
        this.textColor = textColor;
        refresh();
    }

    public void setItemIconTintList(ColorStateList tint) {
        this.iconTint = tint;
        refresh();
    }
}
