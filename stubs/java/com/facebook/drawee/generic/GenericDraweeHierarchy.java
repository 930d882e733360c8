// Stand-in for Fresco's GenericDraweeHierarchy: one drawable showing the placeholder until the
// image is set, the image scaled to cover the view (CENTER_CROP), both clipped by the rounding.
package com.facebook.drawee.generic;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.facebook.drawee.drawable.ScalingUtils;

public class GenericDraweeHierarchy {
    private Drawable placeholder, image;
    private RoundingParams rounding;

    private final Drawable topLevel = new Drawable() {
        private final Path clip = new Path();

        @Override
        public void draw(Canvas canvas) {
            Drawable d = image != null ? image : placeholder;
            if (d == null) {
                return;
            }
            Rect b = getBounds();
            int saved = canvas.save();
            canvas.clipRect(b);
            if (rounding != null) {
                clip.reset();
                if (rounding.getRoundAsCircle()) {
                    clip.addOval(new RectF(b), Path.Direction.CW);
                } else {
                    clip.addRoundRect(new RectF(b), rounding.getCornersRadii(), Path.Direction.CW);
                }
                canvas.clipPath(clip);
            }
            int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
            if (w <= 0 || h <= 0) {
                d.setBounds(b);
            } else {
                // The image covers the bounds; a placeholder only shrinks to fit (Fresco's CENTER_INSIDE).
                float sx = b.width() / (float) w, sy = b.height() / (float) h;
                float s = d == image ? Math.max(sx, sy) : Math.min(1f, Math.min(sx, sy));
                w = Math.round(w * s);
                h = Math.round(h * s);
                d.setBounds(b.centerX() - w / 2, b.centerY() - h / 2, b.centerX() - w / 2 + w, b.centerY() - h / 2 + h);
            }
            d.draw(canvas);
            canvas.restoreToCount(saved);
        }

        // Alpha and colour filters are ignored here, unlike Fresco's top-level drawable, which
        // passes them on.
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    };

    public Drawable getTopLevelDrawable() {
        return topLevel;
    }

    public void setPlaceholderImage(Drawable drawable) {
        placeholder = drawable;
        topLevel.invalidateSelf();
    }

    public void setRoundingParams(RoundingParams roundingParams) {
        rounding = roundingParams;
        topLevel.invalidateSelf();
    }

    /** CENTER_CROP is the only scale type, and it is already how images are drawn. */
    public void setActualImageScaleType(ScalingUtils.ScaleType scaleType) {
    }

    /**
     * Both progress and immediate are ignored here: the image replaces the placeholder at once,
     * without Fresco's fade-in.
     */
    public void setImage(Drawable drawable, float progress, boolean immediate) {
        image = drawable;
        topLevel.invalidateSelf();
    }

    public void reset() {
        image = null;
        topLevel.invalidateSelf();
    }
}
