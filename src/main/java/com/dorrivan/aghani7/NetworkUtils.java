package com.dorrivan.aghani7;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network state for code that holds no Context; AudioCacheService hands it the app's context. */
public final class NetworkUtils {

    static Context context;

    private NetworkUtils() {
    }

    private static ConnectivityManager manager() {
        return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isConnected() {
        ConnectivityManager cm = manager();
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Downloads nobody asked for just now (queued ones restarted) wait for a network that is not metered. */
    public static boolean isDownloadAllowed() {
        return isConnected() && !manager().isActiveNetworkMetered();
    }
}
