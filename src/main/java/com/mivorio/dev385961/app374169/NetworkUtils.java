/*
 * Answers connectivity questions through ConnectivityManager, reached via the application instance
 * so callers need no Context. isAutoDownloadAllowed adds one condition to isOnline: the active
 * network must not be metered.
 */
package com.mivorio.dev385961.app374169;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {
    private NetworkUtils() {
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) MivorioApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** A network is connected. */
    static boolean isOnline() {
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** Downloads may start by themselves only on a network that is not metered. */
    static boolean isAutoDownloadAllowed() {
        return isOnline() && !connectivity().isActiveNetworkMetered();
    }
}
