/*
 * Describes an attachment shown as a thumbnail: its image URI, size and ratio, and the layout
 * hints for line breaks and floating that setViewSize applies.
 */
package dev.garsator.music;

import android.net.Uri;

public interface ThumbAttachment {
    boolean breakAfter();
    Uri getThumbURL();
    int getWidth();
    int getHeight();
    float getRatio();
    void setViewSize(final float width, final float height, boolean breakAfter,
                     final boolean floating);
    boolean floating();
    Object getThis();
    int getWidth(char type);
}
