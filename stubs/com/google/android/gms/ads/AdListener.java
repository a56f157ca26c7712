// Stand-in for the ad SDK's ad listener (not the real SDK): onAdClosed() is told when an ad has closed.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
