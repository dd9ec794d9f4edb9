/*
 * Tracks the device's active network and calls a listener only when it really changes, filtering
 * out repeated connectivity broadcasts. register seeds the stored state and subscribes to
 * CONNECTIVITY_ACTION. onReceive then reads the active NetworkInfo, and handleNetworkInfo decides
 * whether the network is connected. For a connected network, isNetworkChanged compares it with the
 * stored snapshots. The connected flag and both snapshots are static, so all instances share them,
 * while the registration flag, context and listener belong to each instance.
 */
package com.fenlanix.push_library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class ConnectionReceiver extends BroadcastReceiver {

    private static String TAG = "ConnectionReceiver";

    /**
     * Starts as true, so the first lost or unconnected network counts as a change.
     */
    private static boolean networkConnected = true;
    private boolean registered;
    private Context context;
    /**
     * Holds the last connected network and, for Wi-Fi, its WifiInfo; losing connectivity clears
     * both, so the next connection counts as a change.
     */
    private static NetworkInfo lastNetworkInfo;
    private static WifiInfo lastWifiInfo;
    private NetworkChangeListener listener;

    public ConnectionReceiver(Context context, NetworkChangeListener listener) {
        this.listener = listener;
        this.context = context;
    }

    private boolean refreshNetworkState(Context context) {
        NetworkInfo activeNetworkInfo = null;
        ConnectivityManager connMgr = (ConnectivityManager) context.getApplicationContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (null != connMgr) {
            try {
                // A failure here is logged and handled like having no active network.
                activeNetworkInfo = connMgr.getActiveNetworkInfo();
            } catch (Exception e) {
                Log.i(TAG, "getActiveNetworkInfo failed.");
            }
        }

        return handleNetworkInfo(context, activeNetworkInfo);
    }

    private boolean handleNetworkInfo(Context context, NetworkInfo info) {
        // No active network is always reported as a change, clears the stored network and
        // marks the network as not connected.
        if (null == info) {
            networkConnected = false;
            lastNetworkInfo = null;
            lastWifiInfo = null;
            return true;
        }

        // a network that is not connected is reported as a change only once
        if (info.getDetailedState() != NetworkInfo.DetailedState.CONNECTED) {
            // For example, CONNECTED followed by DISCONNECTED twice: the first DISCONNECTED
            // returns true, the second returns false.
            if (networkConnected) {
                networkConnected = false;
                lastNetworkInfo = null;
                lastWifiInfo = null;
                return true;
            }
            return false;
        }

        networkConnected = true;
        return isNetworkChanged(context, info);
    }

    private boolean isNetworkChanged(Context context, NetworkInfo info) {
        int nType = info.getType();
        boolean networkChanged = false;
        // Wi-Fi counts as unchanged only if BSSID, SSID and network id all match the stored
        // WifiInfo; a null current BSSID or SSID counts as a change.
        if (nType == ConnectivityManager.TYPE_WIFI) {
            WifiManager wf = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = null;
            if (null != wf) {
                wifiInfo = wf.getConnectionInfo();
            }

            if (wifiInfo != null && lastWifiInfo != null && lastWifiInfo.getBSSID() != null && lastWifiInfo.getSSID() != null) {
                if (lastWifiInfo.getBSSID().equals(wifiInfo.getBSSID()) && lastWifiInfo.getSSID().equals(wifiInfo.getSSID()) && lastWifiInfo.getNetworkId() == wifiInfo.getNetworkId()) {
                    Log.w(TAG, "Same Wifi, do not NetworkChanged");
                    return networkChanged;
                }
            }

            lastWifiInfo = wifiInfo;
            networkChanged = true;
        } else {
            // Other networks count as unchanged when type and subtype match and the extra info is
            // equal, or null on both sides. For example, mobile LTE with extra info "a" twice
            // returns false, while LTE followed by another subtype returns true.
            if (lastNetworkInfo != null && lastNetworkInfo.getExtraInfo() != null && info.getExtraInfo() != null && lastNetworkInfo.getExtraInfo().equals(info.getExtraInfo())
                    && lastNetworkInfo.getSubtype() == info.getSubtype() && lastNetworkInfo.getType() == info.getType()) {
                return networkChanged;
            }
            if (lastNetworkInfo != null && lastNetworkInfo.getExtraInfo() == null && info.getExtraInfo() == null && lastNetworkInfo.getSubtype() == info.getSubtype()
                    && lastNetworkInfo.getType() == info.getType()) {
                Log.w(TAG, "Same Network, do not NetworkChanged");
                return networkChanged;
            }

            // Clearing the Wi-Fi snapshot makes a later return to Wi-Fi always count as a change.
            lastWifiInfo = null;
            networkChanged = true;
        }

        lastNetworkInfo = info;
        return networkChanged;
    }


    /**
     * Get the state of network connectivity.
     *
     * @return true if the network is connected; otherwise, false.
     */
    public boolean isConnected() {
        return networkConnected;
    }

    public void register() {
        // The flag stops repeated register or unregister calls from registering twice or
        // unregistering twice.
        if (registered) {
            return;
        }
        // Reading the state first seeds the snapshots, so a broadcast that only repeats the
        // current network is not reported as a change.
        refreshNetworkState(context);
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        this.context.registerReceiver(this, intentFilter);
        registered = true;
    }

    public void unregister() {
        if (!registered) {
            return;
        }
        this.context.unregisterReceiver(this);
        registered = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        boolean changed = refreshNetworkState(context);
        if (changed && this.listener != null) {
            this.listener.onNetworkChanged(context);
        }
    }

    public interface NetworkChangeListener {
        void onNetworkChanged(Context context);
    }
}
