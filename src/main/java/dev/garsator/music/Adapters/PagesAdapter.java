/*
 * Lists users, groups and chats with an avatar and a name, and can filter them with a text query.
 * items holds everything added, search holds the filtered copy, and isSearch picks which of the
 * two getItems returns. Because of that, binding and counting always use the list currently shown.
 * addItems appends without checking for duplicates.
 */
package dev.garsator.music.Adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dev.garsator.music.API.AudioVK;
import dev.garsator.music.API.ChatVK;
import dev.garsator.music.API.GroupVK;
import dev.garsator.music.API.UserVK;
import dev.garsator.music.API.VK;
import dev.garsator.music.AppTheme;
import dev.garsator.music.AvatarView;
import dev.garsator.music.R;

import java.util.ArrayList;

public class PagesAdapter extends RecyclerView.Adapter<PagesAdapter.Holder> {

    /**
     * Full list, appended to by addItems and emptied by clear. search is rebuilt from it on each
     * non-empty query.
     */
    private ArrayList<VK> items = new ArrayList<>();
    private ArrayList<VK> search = new ArrayList<>();

    private boolean isSearch = false;

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.page_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Reads through getItems so that positions match the filtered list while searching.
        VK vk = getItems().get(position);
        // Each VK subtype fills the avatar and name its own way; any other subtype leaves the
        // holder's previous contents in place.
        if(vk instanceof UserVK) {
            UserVK userVK = (UserVK) vk;
            holder.avatarView.setUser(userVK);
            holder.name.setText(userVK.first_name + " " + userVK.last_name);
        } else if(vk instanceof GroupVK) {
            GroupVK groupVK = (GroupVK) vk;
            holder.avatarView.setGroup(groupVK);
            holder.name.setText(groupVK.title);
        } else if( vk instanceof ChatVK) {
            ChatVK chatVK = (ChatVK) vk;
            holder.avatarView.setChat(chatVK);
            holder.name.setText(chatVK.title);
        }
    }


    @Override
    public int getItemCount() {
        return getItems().size();
    }

    class Holder extends RecyclerView.ViewHolder {

        AvatarView avatarView;
        TextView name;

        public Holder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatar);
            name = (TextView) itemView.findViewById(R.id.name);
            // With an image background the name takes the theme's text color; otherwise the
            // layout's color stays.
            if(AppTheme.isImageBg) {
                name.setTextColor(AppTheme.getInstance().getTextColor());
            }
        }
    }

    /**
     * Accepts lists of any VK items (tracks, users, groups).
     */
    public void addItems(ArrayList<? extends VK> items){
        // The count is taken before appending and goes through getItemCount, so while searching it
        // is the filtered size.
        int total = getItemCount();
        for (VK vk: items){
            this.items.add(vk);
        }
        try {
            // The new rows are reported inserted after the ones shown; on failure a full refresh
            // is tried, and a failing full refresh is ignored.
            notifyItemRangeInserted(total, getItemCount() - total);
        } catch (Throwable e) {
            try {
                notifyDataSetChanged();
            } catch (Throwable ignore) {
            }
        }
    }

    public void clear() {
        // Only the full list is emptied, and no change is reported to the view.
        items.clear();
    }

    /**
     * Empty query leaves search mode. The return value is true when there are
     * results or when the query was empty, and false only when a non-empty query matched nothing.
     */
    public boolean search(String q){
        boolean hasResults;
        if(TextUtils.isEmpty(q)){
            isSearch = false;
            search.clear();
            notifyDataSetChanged();
            hasResults = true;
        } else {
            search = new ArrayList<VK>();
            // Filters the full list with each item's isSearch. Earlier results are replaced, not
            // narrowed further.
            for (VK vk : items){
                if(vk.isSearch(q)) search.add(vk);
            }
            isSearch = true;
            notifyDataSetChanged();
            hasResults = search.size() != 0;
        }
        return hasResults;
    }

    public ArrayList<VK> getItems(){
        return isSearch ? search: items;
    }
}
