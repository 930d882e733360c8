/*
 * A Fresco view for chat photos with center-crop scaling and a light grey placeholder. setImage
 * starts the load and returns a height computed by Helper.resize.
 */
package dev.garsator.music;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

public class ChatPhoto extends SimpleDraweeView {

    public ChatPhoto(Context context) {
        super(context);
        getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        getHierarchy().setPlaceholderImage(new ColorDrawable(Color.parseColor("#E0E0E0")));
    }

    public int setImage(String url, int photoWidth, int photoHeight) {

        // The height is only computed and returned. This view's layout size is not changed, so the
        // caller must apply the value.
        int height = Helper.resize(photoWidth, photoHeight, 200);
        setImageURI(Uri.parse(url));

        return height;
    }

}
