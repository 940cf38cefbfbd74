// Stand-in for the Google Mobile Ads SDK: a banner size in dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    private final int height;

    AdSize(int height) {
        this.height = height;
    }

    /** An anchored adaptive banner is about a seventh as high as it is wide, 50 dp at least. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(Math.max(50, width / 7));
    }

    public int getHeight() {
        return height;
    }
}
