/*
 * Every check goes through getConnectedNetwork, which returns the active network only while it is
 * connected. It returns null when init has not run, the connectivity service is missing or nothing
 * is connected, and every check then answers false.
 */
package audia.rap.noizy.musk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the active network, as ConnectivityManager reports it. The checks take no Context,
 * so the application's is set once through init; before that every check returns false.
 */
final class ConnectivityChecker {

    private static Context context;

    private ConnectivityChecker() {}

    static void init(Context appContext) {
        // The application context is kept, so the static field never holds on to an activity.
        context = appContext.getApplicationContext();
    }

    private static NetworkInfo getConnectedNetwork() {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // An active network that is still connecting counts as offline.
        return info != null && info.isConnected() ? info : null;
    }

    /**
     * True when any network is connected.
     */
    static boolean isOnline() {
        return getConnectedNetwork() != null;
    }

    /**
     * True when the connected network is Wi-Fi.
     */
    static boolean isWifiConnected() {
        NetworkInfo info = getConnectedNetwork();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Tracks are downloaded without being asked for while on Wi-Fi or mobile data.
     */
    static boolean isAutoDownloadEnabled() {
        NetworkInfo info = getConnectedNetwork();
        // Any other network type, such as Ethernet, gives false.
        return info != null && (info.getType() == ConnectivityManager.TYPE_WIFI
                || info.getType() == ConnectivityManager.TYPE_MOBILE);
    }
}
