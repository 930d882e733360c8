/*
 * A RecyclerView adapter that lists album titles from an appended full list and can narrow them to
 * a filtered snapshot of that list. getItems picks the snapshot while a search is active and the
 * full list otherwise. Binding, the row count and the insert notices all go through getItems, so
 * each of them follows whichever list is shown.
 */
package dev.garsator.music.Adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dev.garsator.music.API.AlbumVK;
import dev.garsator.music.AppLog;
import dev.garsator.music.AppTheme;
import dev.garsator.music.R;

import java.util.ArrayList;

public class AlbumsAdapter extends RecyclerView.Adapter<AlbumsAdapter.Holder> {

    /**
     * The full list; addItems appends to it and each search filters it.
     */
    private ArrayList<AlbumVK> items = new ArrayList<>();
    private boolean isSearch = false;
    /**
     * Each non-empty query replaces this list with a new one, so albums added afterwards are
     * missing from it until the next search.
     */
    private ArrayList<AlbumVK> search = new ArrayList<>();

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AlbumsAdapter.Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.album_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        // The position indexes whichever list getItems returns, not always the full list.
        AlbumVK albumVK = getItems().get(position);
        holder.title.setText(albumVK.title);
    }

    @Override
    public int getItemCount() {
        return getItems().size();
    }

    public void addItems(ArrayList<AlbumVK> items) {
        int total = getItemCount();
        for (AlbumVK albumVK : items) {
            this.items.add(albumVK);
        }
        try {
            // The new rows are reported inserted after the ones shown: with 10 shown and 5 added
            // that is 5 rows from 10; while a search shows its snapshot, nothing shown changes.
            notifyItemRangeInserted(total, getItemCount() - total);
        } catch (Throwable e) {
            AppLog.addLog("AlbumsAdapter", "addItems", String.valueOf(e));
            try {
                notifyDataSetChanged();
            } catch (Throwable eq) {
                AppLog.addLog("AlbumsAdapter", "addItems", String.valueOf(eq));
            }
        }
    }

    /**
     * Returns false only when a non-empty query matches nothing; an empty query ends the search,
     * redraws the full list and returns true.
     */
    public boolean search(String s) {
        boolean hasResults = true;
        if (TextUtils.isEmpty(s)) {
            isSearch = false;
            this.search.clear();
            notifyDataSetChanged();
        } else {
            this.search = new ArrayList<>();
            for (AlbumVK albumVK : this.items) {

                if (albumVK.isSearch(s)) {
                    this.search.add(albumVK);
                }
            }
            isSearch = true;
            notifyDataSetChanged();
            if (this.search.size() == 0) {
                hasResults = false;
            }
        }
        return hasResults;
    }

    /**
     * Only the full list is emptied and nothing is notified; a search snapshot in use stays on
     * screen until the next search call.
     */
    public void clear() {
        this.items.clear();
    }

    public ArrayList<AlbumVK> getItems(){
        // Hands out the live list itself, so a caller that changes it changes what the adapter
        // shows.
        return  isSearch ? search : items;
    }

    class Holder extends RecyclerView.ViewHolder {

        TextView title;

        public Holder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            // With an image background the title takes the theme's text colour; otherwise it keeps
            // the layout's colour.
            if(AppTheme.isImageBg){
                title.setTextColor(AppTheme.getInstance().getTextColor());
            }
        }
    }

}
