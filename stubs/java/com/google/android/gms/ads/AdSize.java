// Stand-in for Google Mobile Ads' AdSize (width and height in dp, -1 meaning full width).
package com.google.android.gms.ads;

public class AdSize {

    /**
     * Width and height are not kept.
     */
    public AdSize(int width, int height) {
    }
}
