// Stand-in for Google Mobile Ads' NativeExpressAdView: an empty FrameLayout that never fills an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeExpressAdView extends FrameLayout {

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener listener) {
    }

    /** No ad is served, so the listener is never called. */
    public void loadAd(AdRequest request) {
    }
}
