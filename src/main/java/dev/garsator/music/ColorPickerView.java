package dev.garsator.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

/**
 * A hue ring for the text colour. A touch on the ring picks its colour; the centre shows the old
 * colour on the left half and the picked one on the right.
 */
public class ColorPickerView extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int oldColor = Color.BLACK;
    private int newColor = Color.BLACK;

    public ColorPickerView(Context context) {
        super(context);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(UI.dp(32));
    }

    /**
     * The picked colour starts as the old one, so no touch keeps it.
     */
    public void setOldCenterColor(int color) {
        oldColor = newColor = color;
        invalidate();
    }

    public int getColor() {
        return newColor;
    }

    private static int hue(float degrees) {
        // Maps atan2's -180..180 into 0..360, so -90 becomes 270.
        return Color.HSVToColor(new float[]{(degrees + 360) % 360, 1, 1});
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square, on the smaller side. It is 240dp when the parent leaves the size open.
        int size = Math.min(resolveSize(UI.dp(240), widthMeasureSpec), resolveSize(UI.dp(240), heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Seven stops at 0, 60 ... 360 degrees, so the sweep ends on the same red it starts with
        // and the ring has no seam.
        int[] colors = new int[7];
        for (int i = 0; i < colors.length; i++)
            colors[i] = hue(i * 60);
        // Angle 0 is at 3 o'clock, as atan2 measures in onTouchEvent.
        ringPaint.setShader(new SweepGradient(w / 2f, h / 2f, colors, null));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Less half the stroke, so the ring's outer edge meets the view's edge.
        float r = Math.min(cx, cy) - ringPaint.getStrokeWidth() / 2;
        canvas.drawCircle(cx, cy, r, ringPaint);
        float c = r - ringPaint.getStrokeWidth();
        rect.set(cx - c, cy - c, cx + c, cy + c);
        centerPaint.setColor(oldColor);
        // Angles run clockwise from 3 o'clock, so 90..270 is the left half and 270..90 is the
        // right.
        canvas.drawArc(rect, 90, 180, true, centerPaint);
        centerPaint.setColor(newColor);
        canvas.drawArc(rect, 270, 180, true, centerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() - getWidth() / 2f, y = event.getY() - getHeight() / 2f;
        float inner = Math.min(getWidth(), getHeight()) / 2f - ringPaint.getStrokeWidth();
        // Touches inside the centre disc are ignored, and anything from the ring's inner edge
        // outwards picks a colour. Lifting the finger keeps the last colour picked.
        if (event.getAction() != MotionEvent.ACTION_UP && Math.hypot(x, y) >= inner) {
            newColor = hue((float) Math.toDegrees(Math.atan2(y, x)));
            invalidate();
        }
        // Consuming every event keeps the gesture's move events coming.
        return true;
    }
}
