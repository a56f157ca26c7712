// Stand-in for the ad SDK's interstitial ad (not the real SDK): loading a request makes it ready;
// showing it shows nothing and tells the listener that it closed.
package e;

import android.content.Context;

public class i_2 {
    private boolean loaded;
    private b_2 listener;

    public i_2(Context context) {
    }

    public void f(String adUnitId) {
    }

    public void c(d_2 request) {
        loaded = true;
    }

    public void d(b_2 listener) {
        this.listener = listener;
    }

    public boolean b() {
        return loaded;
    }

    public void i() {
        loaded = false;
        if (listener != null) listener.f();
    }
}
