package dev.garsator.music;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The player's track seek bar (seconds).
 */
public class SeekBarView extends SeekBar {

    /**
     * Only the inflation constructor exists; there is no Context-only one.
     */
    public SeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
