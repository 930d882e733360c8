/*
 * Turns one AttachmentsVK into views and hands each view to a caller-supplied callback. Photos and
 * videos in the media list are sized by ComposePhotos.processThumbs and placed into a single
 * FlowLayout. Each photo becomes a clickable image and each video becomes an inflated preview
 * tile, and both open their page on the web through ACTION_VIEW. The music list, if present,
 * becomes one AudiosListCell, added after the media container.
 */
package dev.garsator.music;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import dev.garsator.music.API.AttachmentsVK;
import dev.garsator.music.API.PhotoVK;
import dev.garsator.music.API.VideoVK;

import java.util.ArrayList;

public class Attachments {

    /**
     * Receives each built view. It is called at most twice per newInstance call: first with the
     * media container, then with the audio list.
     */
    public interface OnAddView {
        public void addView(View view);
    }

    /**
     * Does nothing when either the item or the callback is null.
     */
    public static void newInstance(AttachmentsVK item, OnAddView onAddView, Context context, boolean is_comment) {
        if (item == null || onAddView == null)
            return;
        if (item.media != null && item.media.size() != 0) {
            // Holds only the photos, so when videos are mixed into media an index here can differ
            // from the index in media. The click handler relies on these indices.
            final ArrayList<PhotoVK> photosVK = new ArrayList<>();
            for (Object mediaItem : item.media) {
                if (mediaItem instanceof PhotoVK) {
                    photosVK.add((PhotoVK) mediaItem);
                }
            }
            View.OnClickListener onClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the photo's index in photosVK, set below.
                    int index = (int) v.getTag();
                    PhotoVK photoVK = photosVK.get(index);
                    // Builds the photo page address from the owner id and photo id and hands it to
                    // any app that handles ACTION_VIEW.
                    v.getContext().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://vk.com/photo" + photoVK.owner_id + "_" + photoVK.id)));

                }
            };
            // The same maximum thumb width bounds both width and height. The result wraps each
            // media item with its computed size, its thumb URL and its flow flags.
            int tSize = ComposePhotos.getMaxThumbsWidth();
            ArrayList<ThumbAttachment> thumbs = ComposePhotos.processThumbs(tSize, tSize, item.media);

            final FlowLayout photo_container = new FlowLayout(context);
            int padding = UI.dp(3);
            for (int i = 0; i < thumbs.size(); i++) {
                final ThumbAttachment attachment = thumbs.get(i);
                Log.e("AttachmentsComposePhoto", attachment.getWidth() + "x" + attachment.getHeight());
                Object thumbItem = attachment.getThis();
                // The 3 dp padding value is passed as both constructor arguments.
                final FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(padding, padding);
                // Thumb sizes go through UI.px before they are used as layout sizes.
                layoutParams.width = UI.px(attachment.getWidth());
                layoutParams.height = UI.px(attachment.getHeight());
                // Copied from the thumb so FlowLayout knows where to wrap and what floats.
                layoutParams.breakAfter = attachment.breakAfter();
                layoutParams.floating = attachment.floating();
                // Thumb items that are neither photos nor videos get no view.
                if (thumbItem instanceof PhotoVK) {
                    SimpleDraweeView imageView = new SimpleDraweeView(context);
                    imageView.setImageURI(attachment.getThumbURL());
                    // indexOf finds the photo in photosVK, and that index becomes the tag that
                    // onClick reads back.
                    imageView.setTag(photosVK.indexOf(thumbItem));
                    imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
                    imageView.setBackgroundColor(Color.parseColor("#EEEEEE"));
                    imageView.setOnClickListener(onClick);
                    photo_container.addView(imageView, layoutParams);
                } else if (thumbItem instanceof VideoVK) {
                    final VideoVK videoItem = (VideoVK) thumbItem;
                    // Inflated without a parent, so sizes are set by hand: the root, the preview
                    // and the info overlay all get the thumb's width and height.
                    View video = LayoutInflater.from(context).inflate(R.layout.attach_video_single, null, false);
                    video.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.getContext().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://vk.com/video" + videoItem.ownerId + "_" + videoItem.id)));
                        }
                    });
                    video.setLayoutParams(new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height));
                    ((SimpleDraweeView) video.findViewById(R.id.video_preview)).setImageURI(attachment.getThumbURL());
                    video.findViewById(R.id.video_preview).setLayoutParams(new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height));
                    video.findViewById(R.id.video_single_info).setLayoutParams(new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height));
                    ((TextView) video.findViewById(R.id.attach_title)).setText(videoItem.title);
                    ((TextView) video.findViewById(R.id.attach_duration)).setText(Helper.duration(videoItem.duration));
                    ((TextView) video.findViewById(R.id.attach_subtitle)).setText(Helper.declOfNum(videoItem.views, new String[]{"просмотр", "просмотра", "просмотров"}));

                    photo_container.addView(video, layoutParams);
                }
            }
            // The container wraps its content and is centered horizontally inside a LinearLayout
            // parent.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            photo_container.setLayoutParams(lp);
            onAddView.addView(photo_container);
        }
        // Checked on its own, so an item with both media and music produces two views.
        if (item.music != null && item.music.size() != 0) {
            AudiosListCell audios = new AudiosListCell(context);
            audios.setAudios(item.music);
            onAddView.addView(audios);
        }

    }
}
