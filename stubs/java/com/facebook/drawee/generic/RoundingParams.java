// Stand-in for Fresco's RoundingParams: round corners, or a circle.
package com.facebook.drawee.generic;

import java.util.Arrays;

public class RoundingParams {
    private final float[] radii = new float[8];
    private boolean roundAsCircle;

    public static RoundingParams fromCornersRadius(float radius) {
        RoundingParams params = new RoundingParams();
        Arrays.fill(params.radii, radius);
        return params;
    }

    public RoundingParams setRoundAsCircle(boolean roundAsCircle) {
        this.roundAsCircle = roundAsCircle;
        return this;
    }

    public boolean getRoundAsCircle() {
        return roundAsCircle;
    }

    public float[] getCornersRadii() {
        return radii;
    }
}
