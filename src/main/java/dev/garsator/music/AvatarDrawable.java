/*
 * Draws a filled circle sized to the smaller side of its bounds, coloured from a fixed palette by
 * id, with up to two white initials on top. The constructors and the user, group and chat
 * overloads all feed the four-argument setInfo, which picks the colour and text and asks for a
 * redraw.
 */
package dev.garsator.music;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import dev.garsator.music.API.ChatVK;
import dev.garsator.music.API.GroupVK;
import dev.garsator.music.API.UserVK;

/**
 * Placeholder avatar: a circle in a colour picked from the id, with the initials on it.
 */
public class AvatarDrawable extends Drawable {
    /**
     * Seven colours; setInfo picks one by the id's remainder.
     */
    private static final int[] colors = {0xffe56555, 0xfff28c48, 0xff8e85ee, 0xff76c84d,
            0xff5fbed5, 0xff549cdd, 0xfff2749a};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Empty until setInfo runs, so a default drawable is a plain circle in the first colour.
     */
    private String text = "";

    public AvatarDrawable() {
        paint.setColor(colors[0]);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public AvatarDrawable(UserVK user) {
        this();
        if (user != null)
            setInfo(user.id, user.first_name, user.last_name, false);
    }

    public void setInfo(GroupVK group) {
        if (group != null)
            setInfo(group.id, group.title, null, false);
    }

    public void setInfo(ChatVK chat) {
        if (chat != null)
            setInfo(chat.id, chat.title, null, false);
    }

    /**
     * isBroadcast does not change the look.
     */
    public void setInfo(int id, String firstName, String lastName, boolean isBroadcast) {
        // abs is taken after %, so negative ids still index the palette: -8 % 7 is -1, giving
        // index 1, the same as for id 15.
        paint.setColor(colors[Math.abs(id % colors.length)]);
        // Groups and chats pass a null last name, so they get a single letter.
        text = (initial(firstName) + initial(lastName)).toUpperCase();
        invalidateSelf();
    }

    private static String initial(String name) {
        name = name == null ? "" : name.trim();
        // offsetByCodePoints takes one whole code point, so a first character made of a surrogate
        // pair is not split.
        return name.isEmpty() ? "" : name.substring(0, name.offsetByCodePoints(0, 1));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float size = Math.min(b.width(), b.height());
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), size / 2, paint);
        // Text height is 40% of the circle's diameter.
        textPaint.setTextSize(size * 0.4f);
        // ascent is negative, so subtracting half of ascent plus descent lowers the baseline until
        // the glyphs sit centred vertically.
        canvas.drawText(text, b.exactCenterX(), b.exactCenterY() - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The filter goes on the circle's paint only, not on the initials.
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
