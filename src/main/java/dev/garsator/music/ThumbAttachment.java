package dev.garsator.music;

import android.net.Uri;

/**
 * Sizing and layout hooks for attachments shown as thumbnails.
 */
public interface ThumbAttachment {
    boolean breakAfter();
    Uri getThumbURL();
    int getWidth();
    int getHeight();
    float getRatio();
    void setViewSize(final float W, final float H, boolean isFeed,
                     final boolean forFriends);
    boolean floating();
    Object getThis();
    int getWidth(char type);
}
