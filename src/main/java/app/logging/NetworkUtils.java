/*
 * Reads the active network from ConnectivityManager and reduces it to small int codes and display
 * names. getNetworkType3 is the core classifier. getNetworkTypeName turns its result into a label
 * and gets the SSID through getWifiSsid, which checks the connection again via isWifiConnected.
 * getProviderType and getProviderName work apart from this, on the SIM operator string. A missing
 * system service never throws here; each lookup falls back to the none or unknown value, or to
 * null.
 */
package app.logging;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * Connection state from ConnectivityManager. Network type codes: 0 none/unknown, 1 2G, 2 3G,
 * 3 4G (and newer mobile networks), 4 WIFI. Provider codes: 0 unknown, 1 China Mobile,
 * 2 China Unicom, 3 China Telecom.
 */
public class NetworkUtils {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_2G = 1;
    public static final int TYPE_3G = 2;
    public static final int TYPE_4G = 3;
    public static final int TYPE_WIFI = 4;

    /**
     * Null when the connectivity service is unavailable or no network is active; every caller
     * treats null as not connected.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The code of the active network, see the class comment.
     */
    public static int getNetworkType3(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A network that exists but is not yet connected, e.g. still connecting, also counts as
        // none.
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return TYPE_WIFI;
        }
        // Other transports such as Ethernet, VPN or Bluetooth have no code of their own and report
        // none.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return TYPE_NONE;
        }
        // Mobile subtypes are grouped by generation. A subtype not listed, including
        // NETWORK_TYPE_UNKNOWN, gives none rather than a guess.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return TYPE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return TYPE_3G;
            // IWLAN, a mobile-type network carried over Wi-Fi, is reported with the 4G code here,
            // not as WIFI.
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case TelephonyManager.NETWORK_TYPE_NR:
                return TYPE_4G;
            default:
                return TYPE_NONE;
        }
    }

    /**
     * The name shown for the active network: the wifi SSID as WifiInfo gives it (in quotes),
     * "2G", "3G" or "4G" on mobile, "" otherwise.
     */
    public static String getNetworkTypeName(Context context) {
        switch (getNetworkType3(context)) {
            case TYPE_WIFI:
                String ssid = getWifiSsid(context);
                // Falls back to "WIFI" when the SSID lookup gives null, e.g. when the connection
                // drops between the two checks.
                return ssid != null ? ssid : "WIFI";
            case TYPE_2G:
                return "2G";
            case TYPE_3G:
                return "3G";
            case TYPE_4G:
                return "4G";
            default:
                return "";
        }
    }

    /**
     * The SSID of the connected wifi, or null when wifi is not connected.
     */
    public static String getWifiSsid(Context context) {
        // Returns null unless the active network is connected Wi-Fi, so a caller on mobile gets no
        // SSID from WifiManager.
        if (!isWifiConnected(context)) {
            return null;
        }
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wm == null ? null : wm.getConnectionInfo();
        return wifiInfo == null ? null : wifiInfo.getSSID();
    }

    /**
     * The SIM operator as a provider code, see the class comment.
     */
    public static int getProviderType(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only a missing telephony service gives null here. getSimOperator gives an empty string
        // when there is no usable SIM, and that string matches no code below and ends in 0.
        String operator = tm == null ? null : tm.getSimOperator();
        if (operator == null) {
            return 0;
        }
        // Operator strings are compared exactly against fixed lists; any operator not listed falls
        // through to 0.
        if (operator.equals("46000") || operator.equals("46002") || operator.equals("46004")
                || operator.equals("46007") || operator.equals("46008")) {
            return 1;
        } else if (operator.equals("46001") || operator.equals("46006") || operator.equals("46009")) {
            return 2;
        } else if (operator.equals("46003") || operator.equals("46005") || operator.equals("46011")) {
            return 3;
        }
        return 0;
    }

    /**
     * Any value outside 1 to 3, including 0 and negative values, gives the unknown label.
     */
    public static String getProviderName(int providerType) {
        switch (providerType) {
            case 1:
                return "中国移动";
            case 2:
                return "中国联通";
            case 3:
                return "中国电信";
            default:
                return "未知";
        }
    }
}
