// Stand-in for Fresco's ScalingUtils: CENTER_CROP, the scale type the stand-in draws images with.
package com.facebook.drawee.drawable;

public class ScalingUtils {

    public enum ScaleType {
        CENTER_CROP
    }
}
