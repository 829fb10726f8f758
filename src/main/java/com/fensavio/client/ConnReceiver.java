/*
 * A broadcast receiver that rewrites a static connectivity flag each time it is called. Other code
 * reads the flag without asking the system itself.
 */
package com.fensavio.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps IS_CONNECTED up to date from the connectivity broadcasts; taken as connected until one says otherwise.
 */
public class ConnReceiver extends BroadcastReceiver {
    public static boolean IS_CONNECTED = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager, or no active network, counts as disconnected, just like a
        // network that is present but not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        IS_CONNECTED = info != null && info.isConnected();
    }
}
