/*
 * A RecyclerView adapter that always reports one item and binds its stored text into a full-size
 * centred TextView, for a list with nothing else to show.
 */
package dev.garsator.music.Adapters;

import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dev.garsator.music.AppTheme;
import dev.garsator.music.UI;

/**
 * Single-row adapter that shows a text centered over the whole list, e.g. "Список пуст".
 */
public class EmptyAdapter extends RecyclerView.Adapter {

    /**
     * Set only by the constructor; every bind shows this same text.
     */
    private String text;

    public EmptyAdapter(String text) {
        this.text = text;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setGravity(Gravity.CENTER);
        // 16dp text in the theme's text colour, read when the view is created, with 18dp padding
        // at each side.
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        view.setTextColor(AppTheme.getInstance().getTextColor());
        view.setPadding(UI.dp(18), 0, UI.dp(18), 0);
        // MATCH_PARENT both ways, so the one row takes the full list area.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(text);
    }

    @Override
    public int getItemCount() {
        // Always one, even for null or empty text, so the list shows this row alone.
        return 1;
    }

    /**
     * Does no view lookups; itemView is the TextView itself.
     */
    class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }
}
