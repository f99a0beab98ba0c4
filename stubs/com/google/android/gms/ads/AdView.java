// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): only what Pet calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

//A banner that shows nothing
public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void loadAd(AdRequest request) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
