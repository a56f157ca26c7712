// Stand-in for the ad SDK's banner view (not the real SDK): an empty View that loads nothing.
package e;

import android.content.Context;
import android.view.View;

public class f_2 extends View {
    public f_2(Context context) {
        super(context);
    }

    public void setAdSize(e_2 size) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void b(d_2 request) {
    }
}
