package dev.garsator.music;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.ArrayList;

/**
 * Lays a post's photos and videos out in rows. Sizes are in dp; Attachments turns them into pixels.
 */
public class ComposePhotos {
    /** Room for the 3dp spacing Attachments gives FlowLayout, plus rounding. */
    private static final int GAP = 4;

    /**
     * The shorter screen side less a margin for the post's padding, in dp.
     */
    public static int getMaxThumbsWidth() {
        DisplayMetrics m = (Application.applicationContext != null
                ? Application.applicationContext.getResources() : Resources.getSystem()).getDisplayMetrics();
        // Pixels over density gives dp: 1080 px at density 3 is 360 dp, and less 32 gives 328.
        return (int) (Math.min(m.widthPixels, m.heightPixels) / m.density) - 32;
    }

    /**
     * One item takes the full width by its aspect ratio; up to three share one row, four make two
     * rows of two, more make rows of three (the last row takes the rest). Each row's items have
     * one height and fill maxW by their ratios; the rows together stay within maxH. Items that
     * are not ThumbAttachments are left out.
     */
    public static ArrayList<ThumbAttachment> processThumbs(int maxW, int maxH, ArrayList media) {
        ArrayList<ThumbAttachment> thumbs = new ArrayList<>();
        for (Object o : media) {
            if (o instanceof ThumbAttachment)
                thumbs.add((ThumbAttachment) o);
        }
        int n = thumbs.size();
        int perRow = n == 4 ? 2 : 3;
        // Rows are rounded up: 7 items give 3 rows of 3, 3 and 1. No items give no rows and an
        // empty list.
        int rows = (n + perRow - 1) / perRow;
        for (int start = 0; start < n; start += perRow) {
            int end = Math.min(n, start + perRow);
            float ratios = 0;
            for (int i = start; i < end; i++)
                ratios += ratio(thumbs.get(i));
            // Example: maxW 300, ratios 1 and 2, one gap of 4 gives (300-4)/3 ≈ 98.7, so 98×98 and
            // 197×98 when maxH/rows is larger.
            float h = Math.min((maxW - GAP * (end - start - 1)) / ratios, (float) maxH / rows);
            for (int i = start; i < end; i++) {
                ThumbAttachment t = thumbs.get(i);
                // Flooring keeps a row from growing past maxW. The third argument marks the row's
                // last item.
                t.setViewSize((float) Math.floor(ratio(t) * h), (float) Math.floor(h), i == end - 1, false);
            }
        }
        return thumbs;
    }

    /** Width over height, kept between 0.3 and 4; 1 if unknown. */
    private static float ratio(ThumbAttachment t) {
        float r = t.getRatio();
        // Clamping keeps a panorama or a very tall image from squeezing the rest of its row.
        return r > 0 ? Math.max(0.3f, Math.min(4f, r)) : 1f;
    }
}
