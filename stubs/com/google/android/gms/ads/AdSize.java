// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): only what Pet calls.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    //A banner is 50 dp high, whatever its width
    private final int height = 50;

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }

    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }
}
