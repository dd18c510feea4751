// Stand-in for the ads SDK: it never shows an ad.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Never loads, so isLoaded() stays false and show() does nothing. The app sets no listener on it,
 * so a load has no one to tell of its failure.
 */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
