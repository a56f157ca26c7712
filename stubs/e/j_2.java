// Stand-in for the ad SDK's entry point (not the real SDK): initialising does nothing.
package e;

import android.content.Context;

public class j_2 {
    public static void a(Context context) {
    }
}
