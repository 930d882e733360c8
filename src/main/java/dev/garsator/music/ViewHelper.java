package dev.garsator.music;

import android.content.Context;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Builds the text view of a wall post, web links made clickable, in the theme's text colour.
 */
public class ViewHelper {

    public interface OnViewListener {
        void addView(View v);
    }

    /**
     * The view is handed to l instead of being returned, and a new one is made on every call.
     */
    public static void createText(Context c, String text, OnViewListener l) {
        TextView textView = new TextView(c);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        textView.setTextColor(AppTheme.getInstance().getTextColor());
        textView.setPadding(UI.dp(6), UI.dp(4), UI.dp(6), UI.dp(4));
        textView.setText(text);
        // Linkify spans only the text already set, so this must follow setText; a later setText
        // drops the links.
        Linkify.addLinks(textView, Linkify.WEB_URLS);
        l.addView(textView);
    }
}
