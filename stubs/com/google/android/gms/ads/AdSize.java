// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): only what Pet calls.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    //A banner is as wide as asked and 50 dp high
    private final int width;
    private final int height;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, 50);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }
}
