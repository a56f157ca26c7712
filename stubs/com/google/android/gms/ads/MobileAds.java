// Stand-in for the ad SDK's entry point (not the real SDK): initialising does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Empty here; the SDK's initialises the ads SDK.
     */
    public static void initialize(Context context) {
    }
}
