/*
 * Shows a list of chat dialogs, each row with an avatar, a title and a one-line preview of the
 * dialog's last message built as HTML. Rows come from addItems, which either appends to the
 * current lists or first empties them when update is true, then redraws the whole list. items and
 * ids grow together in the same order.
 */
package dev.garsator.music.Adapters;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dev.garsator.music.AvatarView;
import dev.garsator.music.R;
import dev.garsator.music.chats_sdk.chat_model.ChatDialog;
import dev.garsator.music.chats_sdk.chat_model.ChatMessage;

import java.util.ArrayList;

public class DialogsAdapter extends RecyclerView.Adapter<DialogsAdapter.Holder> {

    /**
     * Public and read by position in onBindViewHolder; ids mirrors it with the ids of the dialogs
     * already added.
     */
    public ArrayList<ChatDialog> items = new ArrayList<>();
    private ArrayList<Integer>ids = new ArrayList<>();

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ChatDialog dialog = items.get(position);
        holder.avatar.setImageURI(Uri.parse(dialog.photo));
        holder.title.setText(dialog.title);
        ChatMessage message = dialog.message;
        // A photo message with no text gets a fixed caption. The caption is written into the
        // shared message object, so it stays set for later binds.
        if(message.isPhoto && TextUtils.isEmpty(message.message)) {
            message.message = "Фотография";
        }

        // Messages whose sender id is 2 show only the grey text. Others are prefixed with a blue
        // sender label: "Вы" for outgoing ones, otherwise the sender's name. In both cases a snap
        // value other than 0 makes the colored part bold.
        if(message.from.id == 2) {
            if(message.snap == 0)
                holder.msg.setText(Html.fromHtml("<font color=\"#88898B\">" + message.message + "</font>"));
            else
                holder.msg.setText(Html.fromHtml("<font color=\"#88898B\"><b>" + message.message + "</b></font>"));
        } else {
            if(message.snap == 0)
                holder.msg.setText(Html.fromHtml("<font color=\"#587DA1\">" + (message.out ? "Вы" : message.from.name) + "</font>: " + message.message));
            else
                holder.msg.setText(Html.fromHtml("<font color=\"#587DA1\"><b>" + (message.out ? "Вы" : message.from.name) + "</b></font>: " + message.message));
        }

    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        AvatarView avatar;
        TextView title;
        TextView msg;

        public Holder(View itemView) {
            super(itemView);
            avatar = (AvatarView) itemView.findViewById(R.id.avatar);
            title = (TextView) itemView.findViewById(R.id.title);
            msg = (TextView) itemView.findViewById(R.id.msg);
        }
    }

    public void addItems(ArrayList<ChatDialog> _items, boolean update){
        if(update) {
            items = new ArrayList<>();
            ids = new ArrayList<>();
        }
        for (ChatDialog item: _items) {
            // Linear search through ids, so an id already added, whether from this batch or an
            // earlier one, is skipped and the first copy wins.
            if(ids.indexOf(item.id) == -1){
                items.add(item);
                ids.add(item.id);
            }
        }
        notifyDataSetChanged();
    }
}
