package dev.garsator.music;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Display metrics and small view helpers. The metrics come from the application context, or from
 * the system resources if UI is touched before Application.onCreate.
 */
public class UI {
    public static int statusBarHeight;
    /**
     * Read once when the class loads; a later change of density is never picked up.
     */
    public static float density = (Application.applicationContext != null
            ? Application.applicationContext.getResources() : Resources.getSystem()).getDisplayMetrics().density;

    public static int dp(float value) {
        // Rounds up. With density 2.75, dp(1) = ceil(2.75) = 3 and dp(8) = 22.
        return value == 0 ? 0 : (int) Math.ceil(density * value);
    }

    /**
     * Thumb sizes (dp) to pixels, rounded to the nearest pixel.
     */
    public static int px(float value) {
        // Rounds to the nearest pixel instead. With density 2.75, px(1) = 3 and px(0.1) = 0.
        return Math.round(density * value);
    }

    public static float scale(float value) {
        return density * value;
    }

    /**
     * The text of a chat bubble; a textSize of 0 means the default 16dp.
     */
    public static FixedTextView createText(String text, int textSize) {
        Context context = Application.applicationContext;
        FixedTextView textView = new FixedTextView(context);
        textView.setTextColor(Color.BLACK);
        // The size is in dp, not sp, so the system font scale does not change it.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize == 0 ? 16 : textSize);
        textView.setPadding(dp(8), dp(2), dp(8), dp(4));
        textView.setText(text);
        return textView;
    }
}
