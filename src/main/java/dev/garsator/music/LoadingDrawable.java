/*
 * Draws a rotating 270-degree ring centered in its bounds, with the angle taken from the clock
 * rather than from a frame counter. start sets running and invalidates. Each draw then schedules
 * run() 16 ms ahead, and run clears the flag and invalidates again, which starts the next draw.
 * The scheduled flag keeps at most one frame pending. stop clears both flags and cancels the
 * pending frame.
 */
package dev.garsator.music;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A spinning arc shown while a track loads. While running, each draw schedules the next frame
 * through the host view, so it stops by itself once no view holds it.
 */
public class LoadingDrawable extends Drawable implements Animatable, Runnable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean running;
    private boolean scheduled;

    public LoadingDrawable() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(UI.dp(2));
        paint.setColor(AppTheme.getInstance().colorAccent());
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The square side is the smaller bound dimension, so the ring stays circular in non-square
        // bounds; bounds of 100×60 give a 60-pixel square centered in them.
        int size = Math.min(b.width(), b.height());
        // Shrinking by the stroke width keeps the stroke inside the bounds so it is not clipped.
        float inset = paint.getStrokeWidth();
        rect.set(b.centerX() - size / 2f + inset, b.centerY() - size / 2f + inset,
                b.centerX() + size / 2f - inset, b.centerY() + size / 2f - inset);
        // One turn per second.
        float angle = SystemClock.uptimeMillis() % 1000 * 0.36f;
        // The 270-degree sweep leaves a visible gap that shows the rotation; useCenter false draws
        // only the arc, with no pie wedge.
        canvas.drawArc(rect, angle, 270, false, paint);
        if (running && !scheduled) {
            scheduled = true;
            // 16 ms gives roughly 60 frames per second.
            scheduleSelf(this, SystemClock.uptimeMillis() + 16);
        }
    }

    @Override
    public void run() {
        // Clearing the flag lets the next draw schedule another frame.
        scheduled = false;
        invalidateSelf();
    }

    @Override
    public void start() {
        running = true;
        invalidateSelf();
    }

    @Override
    public void stop() {
        running = false;
        scheduled = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public int getIntrinsicWidth() {
        return UI.dp(24);
    }

    @Override
    public int getIntrinsicHeight() {
        return UI.dp(24);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because the arc covers only part of its bounds.
        return PixelFormat.TRANSLUCENT;
    }
}
