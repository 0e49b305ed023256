/*
 * Reports whether the active network is connected. context must be set before isOnline is called,
 * and no active network counts as offline.
 */
package com.torlelor.FrenchPhrases;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityChecker {
    /** The application context, handed over by AudioCacheService.onCreate. */
    static Context context;

    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
