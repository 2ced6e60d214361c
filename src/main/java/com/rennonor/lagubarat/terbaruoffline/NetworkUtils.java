/*
 * Answers connectivity questions from the active network reported by ConnectivityManager, which
 * init stores once from the application context.
 */
package com.rennonor.lagubarat.terbaruoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/** Answers from the device's connectivity. AudioCacheService calls init before any use. */
public final class NetworkUtils {
    private static ConnectivityManager connectivity;

    private NetworkUtils() {
    }

    static void init(final Context context) {
        // Taking the service from the application context keeps the static field from holding on
        // to an activity.
        connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isConnected() {
        // With no active network, getActiveNetworkInfo returns null, which counts as not
        // connected.
        final NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        final NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Downloads may use the connection: Wi-Fi, or mobile data that Data Saver does not restrict. */
    public static boolean isMobileAllowed() {
        // Before Android N there is no Data Saver, so any connection counts. From N on, a
        // non-Wi-Fi connection is refused only when background data is restricted for this app; a
        // whitelisted or disabled status allows it.
        return isWifiConnected() || (isConnected() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || connectivity.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED));
    }
}
