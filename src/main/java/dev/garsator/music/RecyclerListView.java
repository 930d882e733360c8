package dev.garsator.music;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import dev.garsator.music.Adapters.AlbumsAdapter;
import dev.garsator.music.Adapters.AudioAdapter;
import dev.garsator.music.Adapters.PagesAdapter;
import dev.garsator.music.Adapters.PostAdapter;

/**
 * RecyclerView that reports taps and long presses on its rows by adapter position, forwards the
 * toolbar search to the adapter shown, and switches audio lists to saved files only.
 */
public class RecyclerListView extends RecyclerView {

    /**
     * position is what getChildAdapterPosition gave for the tapped row, so it can be
     * RecyclerView.NO_POSITION (-1) while the row is being removed or laid out again.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Returning true consumes the long press, so no click follows it.
     */
    public interface OnItemLongClickListener {
        boolean onItemClick(View view, int position);
    }

    public interface OnSavedSizeListener {
        void onSize(long size);
    }

    /** True while the list shows saved files only; paging and search are off then. */
    public boolean fileShow;

    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private OnSavedSizeListener onSavedSizeListener;
    private boolean click = true;
    private boolean instantClick;
    private Runnable clickRunnable;
    private String query = "";
    private Adapter searchAdapter;

    private final OnClickListener rowClick = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            // The position is taken at the tap. A click that runs one loop turn later still
            // reports the row as it was then, even if the list changed meanwhile.
            final int position = getChildAdapterPosition(view);
            if (onItemClickListener == null) return;
            // Instant clicks run at once; others wait one loop turn so a drag can still cancel them.
            if (instantClick) {
                onItemClickListener.onItemClick(view, position);
                return;
            }
            // A newer tap drops a click still waiting from an earlier one, so only the last tap
            // within one loop turn runs.
            cancelClickRunnables(false);
            post(clickRunnable = new Runnable() {
                @Override
                public void run() {
                    // Cleared before the listener runs, so a cancelClickRunnables made from inside
                    // the listener finds nothing left to remove.
                    clickRunnable = null;
                    // Checked again because the listener may have been set to null while the click
                    // waited.
                    if (onItemClickListener != null) onItemClickListener.onItemClick(view, position);
                }
            });
        }
    };

    private final OnLongClickListener rowLongClick = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            return onItemLongClickListener != null && onItemLongClickListener.onItemClick(view, getChildAdapterPosition(view));
        }
    };

    public RecyclerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    public void setOnSavedSizeListener(OnSavedSizeListener listener) {
        onSavedSizeListener = listener;
    }

    /**
     * Turns row clicks on or off. Post lists pass false: their rows handle their own taps, so the
     * row listeners are left alone while clicks are off.
     */
    public void setClick(boolean click) {
        // Rows are only touched when the value really changes.
        if (this.click == click) return;
        this.click = click;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (click) {
                listen(child);
            } else {
                // Android's setOnClickListener turns clickable back on even when given null. So
                // the two flags are cleared after the listeners are removed, not before.
                child.setOnClickListener(null);
                child.setOnLongClickListener(null);
                child.setClickable(false);
                child.setLongClickable(false);
            }
        }
    }

    public void setInstantClick(boolean instantClick) {
        this.instantClick = instantClick;
    }

    /** Drops a click that is waiting to run; with uncheck the pressed rows are released too. */
    public void cancelClickRunnables(boolean uncheck) {
        if (clickRunnable != null) {
            removeCallbacks(clickRunnable);
            clickRunnable = null;
        }
        if (uncheck) {
            for (int i = 0; i < getChildCount(); i++) getChildAt(i).setPressed(false);
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // New and recycled rows get the listeners only while clicks are on. While clicks are off,
        // rows keep whatever their own binding set.
        if (click) listen(child);
    }

    private void listen(View child) {
        child.setOnClickListener(rowClick);
        child.setOnLongClickListener(rowLongClick);
    }

    /**
     * Filters the shown adapter by q; an empty q shows everything again. Submitting also hides the
     * keyboard.
     */
    public void search(String q, boolean submit) {
        // A null query counts as an empty one and shows everything.
        query = q == null ? "" : q;
        // Recorded even when the adapter has no search, so isSearch turns false as soon as another
        // adapter is set.
        searchAdapter = getAdapter();
        if (searchAdapter instanceof AudioAdapter) {
            ((AudioAdapter) searchAdapter).search(query);
        } else if (searchAdapter instanceof PagesAdapter) {
            ((PagesAdapter) searchAdapter).search(query);
        } else if (searchAdapter instanceof PostAdapter) {
            ((PostAdapter) searchAdapter).search(query);
        } else if (searchAdapter instanceof AlbumsAdapter) {
            ((AlbumsAdapter) searchAdapter).search(query);
        }
        if (submit) Helper.hideKeyboard(this);
    }

    /** True while a non-empty query filters the adapter that is still shown. */
    public boolean isSearch() {
        return !TextUtils.isEmpty(query) && searchAdapter == getAdapter();
    }

    /** Shows only the saved tracks (on) or every track again, and reports their total size. */
    public void showSaved(boolean on) {
        long size = 0;
        // Any other adapter reports size 0, but fileShow still switches.
        if (getAdapter() instanceof AudioAdapter) size = ((AudioAdapter) getAdapter()).showSaved(on);
        fileShow = on;
        // Turning off always reports 0, whatever showSaved returned.
        if (onSavedSizeListener != null) onSavedSizeListener.onSize(on ? size : 0);
    }
}
