// Stand-in for the ad SDK's banner size (not the real SDK).
package com.google.android.gms.ads;

public class AdSize {
    /**
     * No dimensions here; the SDK's BANNER is 320 by 50 dp.
     */
    public static final AdSize BANNER = new AdSize();
}
