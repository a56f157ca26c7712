// Stand-in for the ad SDK's interstitial ad (not the real SDK): loading a request makes it ready;
// showing it shows nothing and tells the listener that it closed.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private boolean loaded;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Shows nothing and reports a close at once; the SDK's shows a full-screen ad first.
     */
    public void show() {
        loaded = false;
        if (listener != null) listener.onAdClosed();
    }
}
