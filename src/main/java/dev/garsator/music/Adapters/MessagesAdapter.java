/*
 * Shows a chat's messages with three row kinds chosen by getItemViewType: a plain centered text
 * row when snap is 2, an outgoing bubble when out is true, and an incoming bubble otherwise.
 * onBindViewHolder rebuilds each bubble's body from scratch, adding text, a name caption and a
 * photo. It compares each message with the one above it to merge runs from the same sender. items
 * and ids are replaced by clear and setItems, and extended by addItems, which skips ids already
 * present.
 */
package dev.garsator.music.Adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.garsator.music.AvatarView;
import dev.garsator.music.ChatPhoto;
import dev.garsator.music.FixedTextView;
import dev.garsator.music.Helper;
import dev.garsator.music.R;
import dev.garsator.music.UI;
import dev.garsator.music.chats_sdk.chat_model.ChatMessage;

import java.util.ArrayList;

public class MessagesAdapter extends RecyclerView.Adapter {

    /**
     * Messages in display order. getMessage reads this list with a bounds check, so asking for
     * position - 1 on the first row gives null.
     */
    public ArrayList<ChatMessage> items;
    /**
     * Ids of messages added so far, used by addItems to skip duplicates.
     */
    private ArrayList<Integer> ids;
    private int id;

    /**
     * Replaces both lists with new empty ones and redraws the whole list.
     */
    public void clear() {
        items = new ArrayList<>();
        ids = new ArrayList<>();
        notifyDataSetChanged();
    }

    public MessagesAdapter(int id) {
        this.id = id;
        ids = new ArrayList<Integer>();
        items = new ArrayList<ChatMessage>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // The viewType values come from getItemViewType: 1 is outgoing, 2 is the text row, and
        // anything else is incoming.
        if (viewType == 1) {
            holder = new HolderOut(LayoutInflater.from(parent.getContext()).inflate(R.layout.message_out, parent, false));
        } else if(viewType == 2) {
            // The text row is built in code: black, centered 14dp text with 18dp side padding,
            // full width and 50dp tall.
            TextView textView = new TextView(parent.getContext());
            textView.setTextColor(Color.BLACK);
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(UI.dp(18), 0, UI.dp(18), 0);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(50)));
            holder = new SystemMsg(textView);
        } else {
            holder = new HolderChatIn(LayoutInflater.from(parent.getContext()).inflate(R.layout.message_in, parent, false));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Resets any background color so each bind starts from a transparent row.
        holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        ChatMessage msg = getMessage(position);
        // Message at the previous position, used to group consecutive messages from one sender
        ChatMessage msgPrev = getMessage(position - 1);
        Log.e("MsgItem", String.valueOf(msg.from_id));
        // Text rows show a bold fixed notice plus msg.views, with the word form that
        // Helper.declOfNum picks from the three given.
        if(holder instanceof SystemMsg) {
            ((SystemMsg) holder).textView.setText(Html.fromHtml("<b>Сообщение удалено</b>. Его успели увидеть " + Helper.declOfNum(msg.views, new String[]{"раз","раза","раз"})));
        } else if (msg.from_id == 2) {
            // Sender id 2 is cast to the incoming holder and gets its own background. A fixed bold
            // caption in a gold tone is inserted at index 0, above the text. This branch never
            // groups the message with the previous one.
            HolderChatIn holderAnon = (HolderChatIn) holder;
            holderAnon.body.setBackgroundResource(R.drawable.bg_msg_in_full_gift);
            // Views from the previous bind are dropped, since a recycled body still holds them.
            holderAnon.body.removeAllViews();

            if(!TextUtils.isEmpty(msg.message)) {
                holderAnon.body.addView(UI.createText(msg.message, msg.text_size), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            FixedTextView name = UI.createText("Анонимное сообщение", 0);
            name.setTypeface(null, Typeface.BOLD);
            name.setTextColor(Color.parseColor("#ac9c62"));
            name.setPadding(UI.dp(8), UI.dp(4), UI.dp(8), UI.dp(2));
            holderAnon.body.addView(name, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The avatar shows no one's photo and the spacer is hidden, so a recycled row keeps
            // neither the previous sender's photo nor a grouped row's spacer.
            holderAnon.userPhoto.setVisibility(View.VISIBLE);
            holderAnon.space.setVisibility(View.GONE);
            holderAnon.userPhoto.setImageURI((Uri) null);

            if (msg.isPhoto) {
                ChatPhoto chatPhoto = new ChatPhoto(holderAnon.body.getContext());
                // setImage returns a height that is turned into pixels with UI.dp, like the fixed
                // 200dp width.
                int rHeight = chatPhoto.setImage(msg.photoThumb, msg.photo_width, msg.photo_height);
                holderAnon.body.addView(chatPhoto, new LinearLayout.LayoutParams(UI.dp(200), UI.dp(rHeight)));
            }
        } else if (msg.out) {
            HolderOut holderOut = (HolderOut) holder;
            holderOut.body.removeAllViews();

            if(!TextUtils.isEmpty(msg.message)) {
                holderOut.body.addView(UI.createText(msg.message, msg.text_size), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // An outgoing message right after another from the same sender uses the background
            // without a tail. The first message of a run gets the tailed one.
            if(msgPrev != null && msgPrev.from_id == msg.from_id) {
                holderOut.body.setBackgroundResource(R.drawable.bg_msg_notail_out_full);
            } else {
                holderOut.body.setBackgroundResource(R.drawable.bg_msg_out_full);
            }
            if (msg.isPhoto){
                ChatPhoto chatPhoto = new ChatPhoto(holderOut.body.getContext());
                int rHeight = chatPhoto.setImage(msg.photoThumb, msg.photo_width, msg.photo_height);
                holderOut.body.addView(chatPhoto, new LinearLayout.LayoutParams(UI.dp(200), UI.dp(rHeight)));
            }
        } else {
            HolderChatIn holderChatIn = (HolderChatIn) holder;
            holderChatIn.body.removeAllViews();

            if(!TextUtils.isEmpty(msg.message)) {
                holderChatIn.body.addView(UI.createText(msg.message, msg.text_size), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // An incoming message that continues a run hides the avatar and shows the spacer in
            // its place. It uses a plainer background and 15dp right padding, and gets no name
            // caption. For example, senders 7, 7, 9 show a name and avatar on the first and third
            // rows only.
            if (msgPrev != null && msgPrev.from_id == msg.from_id) {
                holderChatIn.userPhoto.setVisibility(View.GONE);
                holderChatIn.space.setVisibility(View.VISIBLE);
                holderChatIn.body.setBackgroundResource(R.drawable.bg_msg_btn);
                holderChatIn.body.setPadding(UI.dp(15), UI.dp(5), UI.dp(15), UI.dp(6));
            } else {
                // The first message of a run shows the avatar and puts the sender's name, bold and
                // blue, at index 0 above the text added earlier. Both branches set visibility and
                // padding, so a recycled holder drops the other branch's state.
                holderChatIn.body.setBackgroundResource(R.drawable.bg_msg_in_full);
                holderChatIn.userPhoto.setVisibility(View.VISIBLE);
                holderChatIn.space.setVisibility(View.GONE);
                holderChatIn.body.setPadding(UI.dp(15), UI.dp(5), UI.dp(5), UI.dp(6));
                FixedTextView name = UI.createText(msg.from.name, 0);
                name.setTypeface(null, Typeface.BOLD);
                name.setTextColor(Color.parseColor("#4F81B6"));
                name.setPadding(UI.dp(8), UI.dp(4), UI.dp(8), UI.dp(2));
                holderChatIn.body.addView(name, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holderChatIn.userPhoto.setImageURI(Uri.parse(msg.from.photo));
            }
            if (msg.isPhoto){
                ChatPhoto chatPhoto = new ChatPhoto(holderChatIn.body.getContext());
                int rHeight = chatPhoto.setImage(msg.photoThumb, msg.photo_width, msg.photo_height);
                holderChatIn.body.addView(chatPhoto, new LinearLayout.LayoutParams(UI.dp(200), UI.dp(rHeight)));
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage msgItem = items.get(position);
        // snap 2 is checked before out, so an outgoing message with snap 2 still gets the text
        // row.
        if (msgItem.snap == 2)
            return 2;
        else
            return msgItem.out ? 1 : 0;
    }

    /**
     * Returns null for any index outside the list, such as -1 for the first row.
     */
    public ChatMessage getMessage(int i){
        if(i >= 0 && i < items.size())
            return items.get(i);
        return null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class HolderChatIn extends RecyclerView.ViewHolder {
        View space;
        LinearLayout body;
        AvatarView userPhoto;

        public HolderChatIn(View itemView) {
            super(itemView);
            space = itemView.findViewById(R.id.space);
            body = (LinearLayout) itemView.findViewById(R.id.body);
            userPhoto = (AvatarView) itemView.findViewById(R.id.user_photo);
        }
    }

    class HolderOut extends RecyclerView.ViewHolder {
        LinearLayout body;

        public HolderOut(View itemView) {
            super(itemView);
            body = (LinearLayout) itemView.findViewById(R.id.body);
        }
    }
    class SystemMsg extends RecyclerView.ViewHolder {
        TextView textView;

        public SystemMsg(View itemView) {
            super(itemView);
            textView = (TextView) itemView;
        }
    }
    public void addItems(ArrayList<ChatMessage> _items){
        for (ChatMessage item: _items) {
            // indexOf scans the whole ids list, so each check takes time linear in the number of
            // messages.
            if(ids.indexOf(item.id) == -1){
                items.add(item);
                ids.add(item.id);
                // The item was just appended, so its position is ids.size() - 1. Inserts are
                // reported one at a time.
                notifyItemInserted(Math.abs(ids.size() - 1));
            }
        }
    }

    /**
     * Replaces both lists. Each message is inserted at index 0, so the given order is reversed:
     * [a, b, c] is shown as c, b, a. ids keeps the given order, and nothing is deduplicated here.
     */
    public void setItems(ArrayList<ChatMessage> _items) {
        items = new ArrayList<ChatMessage>();
        ids = new ArrayList<Integer>();
        for (ChatMessage item: _items) {
            ids.add(item.id);
            items.add(0, item);
        }
        notifyDataSetChanged();
    }
}
