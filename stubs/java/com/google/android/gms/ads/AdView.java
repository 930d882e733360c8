// Stand-in for Google Mobile Ads' banner AdView: an empty FrameLayout that never fills an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener is dropped.
     */
    public void setAdListener(AdListener listener) {
    }

    /** No ad is served, so the listener is never called. */
    public void loadAd(AdRequest request) {
    }
}
