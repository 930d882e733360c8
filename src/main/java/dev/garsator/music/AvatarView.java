/*
 * A Fresco image view that shows a round avatar. Each constructor runs init(), which sets circular
 * rounding and a default placeholder. setUser, setGroup and setChat then swap in a placeholder
 * built from the given object and route its photo through the overridden setImageURI. That
 * override builds every controller with the shared controllerListener. When the object's isPhoto
 * is false, a null URI is loaded so only the placeholder shows.
 */
package dev.garsator.music;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import dev.garsator.music.API.ChatVK;
import dev.garsator.music.API.GroupVK;
import dev.garsator.music.API.UserVK;

public class AvatarView extends SimpleDraweeView {
    private boolean isColorFilter = false;

    public AvatarView(Context context) {
        super(context);
        init();
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public AvatarView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
        init();
    }

    /**
     * Attached to every controller built in setImageURI. All three callbacks are currently empty,
     * so this is the single place to react to load success, intermediate images or failures for
     * any avatar.
     */
    ControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
        }

        @Override
        public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
        }

        @Override
        public void onFailure(String id, Throwable throwable) {
        }
    };

    /**
     * A null user leaves whatever placeholder and image were already shown. When isPhoto is false
     * the image is cleared, so a reused view shows the new placeholder.
     */
    public void setUser(UserVK user) {
        if (user != null) {
            // The placeholder is set before the URI so it is already in place while the photo
            // loads or when no photo is given.
            getHierarchy().setPlaceholderImage(new AvatarDrawable(user));
            setImageURI(user.isPhoto ? Uri.parse(user.photo) : null);
        }
    }

    @Override
    public void setImageURI(Uri url) {


        // A fresh controller is built on every call rather than reusing the old one. A null URL
        // yields a controller with no image, leaving the placeholder visible.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setControllerListener(controllerListener)
                .setUri(url)
                .build();
        setController(controller);
    }

    public void setGroup(GroupVK group) {
        if (group != null) {
            // Groups and chats fill the drawable through setInfo on an empty AvatarDrawable, while
            // users go through the constructor. Either way the result becomes the placeholder.
            AvatarDrawable avatarDrawable = new AvatarDrawable();
            avatarDrawable.setInfo(group);
            getHierarchy().setPlaceholderImage(avatarDrawable);
            setImageURI(group.isPhoto ? Uri.parse(group.photo) : null);
        }
    }

    public void setChat(ChatVK chat) {
        if (chat != null) {
            AvatarDrawable avatarDrawable = new AvatarDrawable();
            avatarDrawable.setInfo(chat);
            getHierarchy().setPlaceholderImage(avatarDrawable);
            setImageURI(chat.isPhoto ? Uri.parse(chat.photo) : null);
        }
    }


    private void init() {

        // setRoundAsCircle(true) makes the view a full circle, so the 5f corner radius is not what
        // the user sees.
        RoundingParams rn = RoundingParams.fromCornersRadius(5f);
        rn.setRoundAsCircle(true);
        getHierarchy().setRoundingParams(rn);

        AvatarDrawable avatarDrawable = new AvatarDrawable();
        // Default placeholder shown from construction until one of the setters replaces it.
        avatarDrawable.setInfo(0, "V", "K", false);
        getHierarchy().setPlaceholderImage(avatarDrawable);
    }


}
