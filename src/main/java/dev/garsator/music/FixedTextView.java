/*
 * A TextView that reports a suggested minimum height of 1 and, when its text wraps, narrows its
 * measured width to the widest laid-out line plus padding. onDraw and onTouchEvent only pass
 * through to TextView, and onMeasure does its work after the normal measurement.
 */
package dev.garsator.music;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class FixedTextView extends TextView {
    public FixedTextView(Context context) {
        super(context);
    }

    public FixedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getSuggestedMinimumHeight() {
        return 1;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        try {
            // getLayout can return null before a layout exists; the resulting exception is caught
            // and the measurement from super stays.
            Layout layout = getLayout();
            // Shrink multi-line text to the width of its widest line
            if (layout.getLineCount() > 1) {
                CharSequence text = getText();
                int textRealMaxWidth = 0;
                for (int n = 0; n < layout.getLineCount(); n++) {
                    CharSequence s = text.subSequence(layout.getLineStart(n), layout.getLineEnd(n));
                    if (s instanceof Spanned) {
                    }
                    int imageWidth = 0;
                    // imageWidth is always 0 here, so each line's width is just its painted text
                    // width.
                    textRealMaxWidth = Math.max(textRealMaxWidth, Math.round(layout.getPaint().measureText(s, 0, s.length()) + (float) imageWidth * UI.scale(20.0f)));
                }
                // The height is kept from super; for example, lines of 120 and 80 px with 8 px
                // padding on each side give a width of 136.
                setMeasuredDimension(getPaddingLeft() + textRealMaxWidth + getPaddingRight(), getMeasuredHeight());
            }
        } catch (Throwable th) {

        }
    }
}
