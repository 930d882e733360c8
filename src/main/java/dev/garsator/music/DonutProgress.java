/*
 * A view that draws a ring inside its padding: a 25%-alpha copy of the theme accent as the full
 * track, then a solid accent arc from 12 o'clock whose sweep follows setProgress.
 */
package dev.garsator.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The download ring of an audio row: a faint full circle with an arc of progress percent over it.
 */
public class DonutProgress extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int progress;

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(UI.dp(3));
    }

    public void setProgress(int progress) {
        // Clamped to 0..100, so 130 draws a full ring and -5 draws none.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by half the stroke width, so the stroke stays inside the padded area.
        float inset = paint.getStrokeWidth() / 2;
        rect.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        int color = AppTheme.getInstance().colorAccent();
        // Keeps the RGB and sets alpha to 0x40, so 0xff549cdd becomes 0x40549cdd.
        paint.setColor(color & 0x00ffffff | 0x40000000);
        canvas.drawOval(rect, paint);
        paint.setColor(color);
        // -90 degrees is 12 o'clock; each percent is 3.6 degrees, so 50 sweeps 180.
        canvas.drawArc(rect, -90, progress * 3.6f, false, paint);
    }
}
