/*
 * Finds a local IPv4 address for the device. The Wi-Fi connection info is tried first, then a scan
 * of the network interfaces.
 */
package app.airplay.mirror.net;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

public class NetUtils {

    /**
     * The device's IPv4 address on the Wi-Fi network, else the first IPv4 address of an interface
     * that is up and not loopback; null when there is none.
     */
    public static InetAddress getLocalInetAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
            int ip = wifiManager.getConnectionInfo().getIpAddress();
            // An address of 0 means Wi-Fi has none, so the interface scan below is used instead.
            if (ip != 0) {
                // WifiManager packs the address with the first octet in the lowest byte, so bytes
                // are taken from low to high; e.g. 0x0101A8C0 gives C0, A8, 01, 01, that is
                // 192.168.1.1.
                byte[] bytes = {(byte) (ip & 0xff), (byte) (ip >> 8 & 0xff), (byte) (ip >> 16 & 0xff), (byte) (ip >> 24 & 0xff)};
                try {
                    return InetAddress.getByAddress(bytes);
                } catch (UnknownHostException e) {
                    // falls through to the interfaces
                }
            }
        }
        try {
            // The first matching IPv4 address in enumeration order is returned, so with several
            // active interfaces the choice depends on that order.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address;
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            // getNetworkInterfaces can return null, and Collections.list then throws
            // NullPointerException; that case and SocketException both end in null.
            return null;
        }
        return null;
    }
}
