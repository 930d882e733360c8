/*
 * Shows a feed of wall posts, each with an owner header, a date and a body rebuilt on every bind
 * from text, attachments and reposts. addItems skips posts whose getItemId is already in index.
 * search builds a filtered copy of items, which getItemCount and onBindViewHolder use while
 * isSearch is true. Taps on the owner header either open a web page or post an openFragment
 * notification carrying an OwnerFragment for the owner id.
 */
package dev.garsator.music.Adapters;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.garsator.music.API.GroupVK;
import dev.garsator.music.API.PostVK;
import dev.garsator.music.API.UserVK;
import dev.garsator.music.AppTheme;
import dev.garsator.music.Attachments;
import dev.garsator.music.AvatarView;
import dev.garsator.music.Fragments.OwnerFragment;
import dev.garsator.music.Helper;
import dev.garsator.music.NotificationCenter;
import dev.garsator.music.PostAttachCell;
import dev.garsator.music.R;
import dev.garsator.music.ViewHelper;

import java.util.ArrayList;

public class PostAdapter extends RecyclerView.Adapter<PostAdapter.Holder> {

    private ArrayList<PostVK> items = new ArrayList<>();
    private ArrayList<PostVK> search = new ArrayList<>();
    /**
     * Item ids of the posts already added, kept in step with items so that duplicates are skipped.
     */
    private ArrayList<String> index = new ArrayList<>();
    /**
     * Holds the post most recently bound.
     */
    private PostVK postVK;

    private boolean isSearch = false;

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.post_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Uses the same list choice as getItemCount, so the position is always within the list
        // currently counted.
        postVK = (isSearch ? search : items).get(position);
        holder.setPost(postVK);
    }

    @Override
    public int getItemCount() {
        return (isSearch ? search : items).size();
    }

    class Holder extends RecyclerView.ViewHolder {

        TextView ownerName;
        AvatarView ownerPhoto;
        View owner_block;
        LinearLayout body;
        TextView postDate;

        public Holder(View itemView) {
            super(itemView);
            ownerName = (TextView) itemView.findViewById(R.id.owner_name);
            ownerPhoto = (AvatarView) itemView.findViewById(R.id.owner_photo);
            owner_block = itemView.findViewById(R.id.owner_block);
            body = (LinearLayout) itemView.findViewById(R.id.body);
            postDate = (TextView) itemView.findViewById(R.id.post_date);
            // With an image background, the shadow view is set half transparent and both texts
            // take the theme's text color. Otherwise only the owner name changes, to the theme's
            // dark primary color.
            if(AppTheme.isImageBg) {
                ViewCompat.setAlpha(itemView.findViewById(R.id.shadow), 0.5f);
                ownerName.setTextColor(AppTheme.getInstance().getTextColor());
                postDate.setTextColor(AppTheme.getInstance().getTextColor());
            } else {
                ownerName.setTextColor(AppTheme.getInstance().colorPrimaryDark());
            }
        }

        public void setPost(final PostVK post) {
            // Posts from this one owner open in a browser on tap; any other post clears the
            // listener that a recycled holder may carry.
            if(post.ownerId == -123681524) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://vk.com/wall-123681524_" + post.id)));
                    }
                });
            } else {
                itemView.setOnClickListener(null);
                itemView.setClickable(false);
            }
            // Positive owner ids are users, others groups; a missing profile shows a fixed label
            // with a blank avatar.
            if(post.ownerId > 0) {
                if(post.userVK == null) {
                    ownerPhoto.setUser(new UserVK());
                    ownerName.setText("DELETED");
                } else {
                    ownerPhoto.setUser(post.userVK);
                    ownerName.setText(post.userVK.first_name + " " + post.userVK.last_name);
                }
            } else {
                if (post.groupVK == null) {
                    ownerPhoto.setGroup(new GroupVK());
                    ownerName.setText("DELETED");
                } else {
                    ownerPhoto.setGroup(post.groupVK);
                    ownerName.setText(post.groupVK.title);
                }
            }
            // Tapping the header opens a web page for that fixed owner id; for any other owner it
            // asks the app, through NotificationCenter, to open the owner's screen.
            owner_block.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(post.ownerId == -123681524) {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://vk.com/club123681524")));
                    } else {
                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.openFragment, OwnerFragment.newInstance(post.ownerId));
                    }
                }
            });

            owner_block.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press opens the owner's page in a browser. A positive id opens a user
                    // page; a negative one opens a group page with the sign dropped, so -42 gives
                    // club42.
                    if(post.ownerId > 0) {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://vk.com/id" + post.ownerId)));
                    } else {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://vk.com/club" + Math.abs(post.ownerId))));
                    }
                    return true;
                }
            });

            // post.date is formatted for the feed by Helper.dateForFeed.
            postDate.setText(Helper.dateForFeed(post.date));

            // The body is cleared first because a recycled holder still holds the previous post's
            // views. Text, then attachments, then each repost are appended in that order.
            body.removeAllViews();

            // Null or empty text adds nothing. ViewHelper.createText hands each view it builds
            // back through the listener.
            if(post.text != null && !post.text.equals("")) {
                ViewHelper.createText(body.getContext(), post.text, new ViewHelper.OnViewListener() {
                    @Override
                    public void addView(View view) {
                        body.addView(view);
                    }
                });
            }

            if(post.attachments != null) {
                // Attachment views are built from post.attachments and added to the body through
                // the callback.
                Attachments.newInstance(post.attachments, new Attachments.OnAddView() {
                    @Override
                    public void addView(View view) {
                        body.addView(view);
                    }
                }, body.getContext(), false);
            }

            // Each reposted post gets its own PostAttachCell, added below the rest of the body.
            if(post.copy_history != null && post.copy_history.size() != 0) {
                for (PostVK repost: post.copy_history) {
                    PostAttachCell attachCell = new PostAttachCell(body.getContext());
                    attachCell.setPost(repost);
                    body.addView(attachCell);
                }

            }
        }
    }

    public boolean search(String q){
        boolean hasResults;
        // An empty query leaves search mode but keeps the last filtered list until the next query
        // replaces it. The result is true for an empty query or for any match.
        if(TextUtils.isEmpty(q)){
            isSearch = false;
            notifyDataSetChanged();
            hasResults = true;
        } else {
            search = new ArrayList<PostVK>();
            for (PostVK vk : items){
                if(vk.isSearch(q)) search.add(vk);
            }
            isSearch = true;
            notifyDataSetChanged();
            hasResults = search.size() != 0;
        }
        return hasResults;
    }

    public void addItems(ArrayList<PostVK> items){
        int total = getItemCount();
        for (PostVK postVK: items){
            // indexOf scans the index list, so a post whose id is already present, from this batch
            // or an earlier one, is dropped.
            if(index.indexOf(postVK.getItemId()) == -1) {
                index.add(postVK.getItemId());
                this.items.add(postVK);
            }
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
        // Empties index and items but not search or isSearch, and reports nothing to the view.
        index.clear();
        items.clear();
    }
}
