/*
 * Draws a post as a vertical layout: a header row with the author's round avatar, name and date,
 * then a body with text, attachments and reposts. setPost removes any earlier children first, so
 * one cell can be reused for another post. The author is a user when ownerId is positive and a
 * group otherwise. Tapping the name area opens the owner screen through NotificationCenter, and a
 * long press sends the profile address to another app. Each copy_history entry is drawn by a new
 * nested PostAttachCell, so reposts nest as deep as the data goes.
 */
package dev.garsator.music;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.RoundingParams;

import dev.garsator.music.API.PostVK;
import dev.garsator.music.Fragments.OwnerFragment;

public class PostAttachCell extends LinearLayout {

    public PostAttachCell(Context context) {
        super(context);
    }

    public PostAttachCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PostAttachCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPost(PostVK post){
        removeAllViews();
        setOrientation(VERTICAL);

        LinearLayout owner = new LinearLayout(getContext());
        owner.setOrientation(HORIZONTAL);
        owner.setPadding(UI.dp(6), UI.dp(6), UI.dp(6), UI.dp(6));

        final AvatarView photo = new AvatarView(getContext());
        RoundingParams roundingParams = RoundingParams.fromCornersRadius(5);
        // The avatar is drawn as a circle.
        roundingParams.setRoundAsCircle(true);
        photo.getHierarchy().setRoundingParams(roundingParams);
        owner.addView(photo, new LayoutParams(UI.dp(40), UI.dp(40)));

        LinearLayout info = new LinearLayout(getContext());

        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationCenter.getInstance().postNotificationName(
                        NotificationCenter.openFragment,
                        OwnerFragment.newInstance(post.ownerId)
                );
            }
        });

        info.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Positive owner ids are opened as user pages; any other id is treated as a group
                // and made positive first, so ownerId -123 becomes club123.
                if (post.ownerId > 0) {
                    v.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW)
                                    .setData(Uri.parse("https://vk.com/id" + post.ownerId))
                    );
                } else {
                    v.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW)
                                    .setData(Uri.parse("https://vk.com/club" + Math.abs(post.ownerId)))
                    );
                }
                return true;
            }
        });

        info.setPadding(UI.dp(12), 0, 0, 0);
        info.setOrientation(VERTICAL);

        TextView name = new TextView(getContext());
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        name.setTextColor(AppTheme.getInstance().getTextColor());
        info.addView(name);

        if (post.ownerId > 0) {
            // A missing user or group object shows "DELETED" and leaves the avatar without an
            // image.
            if (post.userVK==null) {
                name.setText("DELETED");
            } else {
                photo.setUser(post.userVK);
                name.setText(post.userVK.first_name + " " + post.userVK.last_name);
            }
        } else {
            if (post.groupVK==null) {
                name.setText("DELETED");
            } else {
                photo.setGroup(post.groupVK);
                name.setText(post.groupVK.title);
            }
        }

        // This replaces the text color set when the view was created, so the name ends up in
        // colorPrimaryDark.
        name.setTextColor(AppTheme.getInstance().colorPrimaryDark());

        // The variable is reused for a second line that shows the post date, formatted by
        // Helper.dateForFeed, in gray.
        name = new TextView(getContext());
        name.setPadding(0, UI.dp(2), 0, 0);
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        name.setTextColor(Color.parseColor("#919294"));
        name.setText(Helper.dateForFeed(post.date));
        info.addView(name);

        owner.addView(info);

        addView(owner);

        final LinearLayout body = new LinearLayout(getContext());
        body.setOrientation(VERTICAL);
        // Null or empty text adds no views. The views come back through the listener and are
        // appended to body in order.
        if (post.text != null && !post.text.equals("")) {
            ViewHelper.createText(
                    getContext(),
                    post.text,
                    new ViewHelper.OnViewListener() {
                        @Override
                        public void addView(View view) {
                            body.addView(view);
                        }
                    }
            );
        }

        if (post.attachments != null) {
            Attachments.newInstance(
                    post.attachments,
                    new Attachments.OnAddView() {
                        @Override
                        public void addView(View view) {
                            body.addView(view);
                        }
                    },
                    body.getContext(),
                    true
            );
        }

        if (post.copy_history != null && post.copy_history.size() != 0) {
            // Each entry is cast to PostVK and gets its own cell, placed inside body below the
            // text and attachments.
            for (Object o : post.copy_history) {
                PostAttachCell cell = new PostAttachCell(body.getContext());
                cell.setPost((PostVK) o);
                body.addView(cell);
            }
        }
        // body is added after the header row, so the header comes first even when body is empty.
        addView(body);
    }
}
