/*
 * Binder-side adapter whose methods log and then hand off to the SipClient it was built with. When
 * there is no client, each method returns a fixed fallback. Registration passes a network label
 * derived from NetworkUtils' numeric type.
 */
package com.fenlanix.voip.service;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.fenlanix.voip.SipClient;

import app.logging.NetworkUtils;
import app.logging.LogUtils;

/**
 * Binder stub that forwards calls to the SipClient it is made with. Only handle is parcelled, so an
 * instance made from a Parcel has no context or sipClient, and its calls take the no-client paths.
 */
public class VOIPClient extends IVOIPClientInterface.Stub implements Parcelable {
    private final String TAG = VOIPClient.class.getSimpleName();
    private Context context;

    private SipClient sipClient;
    /**
     * The only state carried across a Parcel; the context constructor leaves it at 0.
     */
    private long handle;

    public VOIPClient(Context context, SipClient sipClient) {
        this.context = context;
        this.sipClient = sipClient;
    }

    protected VOIPClient(Parcel in) {
        handle = in.readLong();
    }

    public static final Creator<VOIPClient> CREATOR = new Creator<VOIPClient>() {
        @Override
        public VOIPClient createFromParcel(Parcel in) {
            return new VOIPClient(in);
        }

        @Override
        public VOIPClient[] newArray(int size) {
            return new VOIPClient[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(handle);
    }

    /**
     * Maps the numeric type to a label: 1 to "2g", 2 to "3g", 3 to "4g", 4 to "wifi" and anything
     * else to "unknown", so a reported 3 registers as "4g". It is called only after the sipClient
     * check.
     */
    private String getNetworkType() {
        int type = NetworkUtils.getNetworkType3(context);
        String network_type;
        switch (type) {
            case 1:
                network_type = "2g";
                break;
            case 2:
                network_type = "3g";
                break;
            case 3:
                network_type = "4g";
                break;
            case 4:
                network_type = "wifi";
                break;
            default:
                network_type = "unknown";
        }
        return network_type;
    }

    @Override
    public void startClient() throws RemoteException {
        LogUtils.logDebug(TAG, "invoke delay register");
        if (sipClient != null) {
            sipClient.register(getNetworkType());
        }
    }

    @Override
    public void stopClient() throws RemoteException {
        LogUtils.logDebug(TAG, "invoke unregister");
        if (sipClient != null) {
            sipClient.unregister();
        }
    }

    @Override
    public boolean isCallActive(int index) throws RemoteException {
        LogUtils.logDebug(TAG, "invoke aec " + index);
        if (sipClient != null) {
            sipClient.aec(index);
            return true;
        }

        return false;
    }

    @Override
    public int login(String dest, boolean isVideo) throws RemoteException {
        LogUtils.logDebug(TAG, "invoke invite " + dest);
        if (sipClient != null) {
            return sipClient.invite(dest, isVideo);
        }

        return -2;
    }
}
