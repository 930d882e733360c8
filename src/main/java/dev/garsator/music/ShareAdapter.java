/*
 * Binds a list of owners to rows inflated from owner_item, each showing a name and an avatar. The
 * avatar source is chosen in order: the user if present, else the group, else the chat. The list
 * is held by reference, so changes to it appear only after the adapter is notified.
 */
package dev.garsator.music;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dev.garsator.music.API.OwnerVK;

import java.util.ArrayList;

public class ShareAdapter extends RecyclerView.Adapter<ShareAdapter.ViewHolder>{
    private final ArrayList<OwnerVK> items;
    /**
     * Holds only the item most recently bound; each bind overwrites it.
     */
    private OwnerVK owner;

    public ShareAdapter(ArrayList<OwnerVK> items) {
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.owner_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        owner = items.get(position);
        holder.name.setText(owner.name);
        if (owner.userVK != null) {
            holder.photo.setUser(owner.userVK);
        } else if (owner.groupVK != null) {
            holder.photo.setGroup(owner.groupVK);
        } else {
            // The chat is passed on even when it is null, whenever neither a user nor a group is
            // set.
            holder.photo.setChat(owner.chatVK);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        AvatarView photo;
        TextView name;
        public ViewHolder(View itemView) {
            super(itemView);
            photo = (AvatarView) itemView.findViewById(R.id.photo);
            name = (TextView) itemView.findViewById(R.id.name);
        }
    }
}
