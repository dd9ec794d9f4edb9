/*
 * Registers itself for connectivity broadcasts and, on each one, asks ConnectivityManager for the
 * active network and passes whether it is connected, plus its type name, to a single listener.
 * register creates and registers a receiver; the caller then sets the listener and later passes
 * the same receiver to unregister, which clears the listener before unregistering.
 */
package com.pridarix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports connectivity changes as (connected, type name of the active network, "" when none).
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    public interface OnNetworkChangeListener {
        void onNetworkChanged(boolean available, String type);
    }

    private OnNetworkChangeListener listener;

    public static NetworkChangeReceiver register(Context context) {
        NetworkChangeReceiver receiver = new NetworkChangeReceiver();
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        return receiver;
    }

    public static void unregister(Context context, NetworkChangeReceiver receiver) {
        receiver.listener = null;
        context.unregisterReceiver(receiver);
    }

    public void setOnNetworkChangeListener(OnNetworkChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before a listener is set, or after unregister cleared it, are
        // ignored.
        if (listener == null) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // An active network that is not yet connected reports false but still passes its type
        // name.
        boolean connected = info != null && info.isConnected();
        listener.onNetworkChanged(connected, info == null ? "" : info.getTypeName());
    }
}
