package dev.garsator.music;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Cover pager animation: pages leaving the centre shrink and fade.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        // Pages more than one page width from the centre are only hidden; their scale and offset
        // are left as they were.
        if (position < -1 || position > 1) {
            page.setAlpha(0);
            return;
        }
        // Scale stops at 0.85 once |position| ≥ 0.15, e.g. position 0.5 gives max(0.85, 0.5) =
        // 0.85.
        float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
        // Pulls the shrunken page towards the centre so the gap between pages stays small.
        float margin = page.getWidth() * (1 - scale) / 2;
        page.setTranslationX(position < 0 ? margin : -margin);
        page.setScaleX(scale);
        page.setScaleY(scale);
        // Maps a scale of 0.85..1 onto an alpha of 0.5..1, e.g. scale 0.95 gives 0.5 + 0.1 / 0.15
        // × 0.5 ≈ 0.83.
        page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
    }
}
