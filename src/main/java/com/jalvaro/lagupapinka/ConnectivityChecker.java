package com.jalvaro.lagupapinka;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Told of each connectivity change, it keeps whether the active network is connected. Until the
 * first change it counts as online.
 */
public class ConnectivityChecker extends BroadcastReceiver {
    /**
     * Volatile, so callers on any thread see the receiver's latest value.
     */
    private static volatile boolean online = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager or no active network counts as offline.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        online = network != null && network.isConnected();
    }

    public static boolean isOnline() {
        return online;
    }
}
