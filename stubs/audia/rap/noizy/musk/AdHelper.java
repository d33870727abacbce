/*
 * STAND-IN for the ad service. The app's ad network is not rebuilt: this class loads no ad and
 * leaves the screens' ad slot (contentAdLayout) empty, so the screens run without one.
 */
package audia.rap.noizy.musk;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {

    /** Would load an ad into container (which may be null); the stand-in leaves it empty. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would forget the loaded ad so the next load fetches a new one; the stand-in holds none. */
    public static void resetAdState() {
    }
}
