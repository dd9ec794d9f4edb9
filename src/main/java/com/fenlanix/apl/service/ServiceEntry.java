/*
 * Pairs a resolved JmDNS ServiceInfo with the time it was last resolved. AirPlayManager keys its
 * map by getKey and refreshes lastSeen on each repeat resolution.
 */
package com.fenlanix.apl.service;

import javax.jmdns.ServiceInfo;

public class ServiceEntry {

    private ServiceInfo info;

    private long lastSeen;

    public ServiceEntry(ServiceInfo info, long lastSeen) {
        this.info = info;
        this.lastSeen = lastSeen;
    }

    public String getKey() {
        return info.getKey();
    }

    public String getName() {
        return info.getName();
    }

    public ServiceInfo getInfo() {
        return info;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    /**
     * has ip addresses
     */
    public boolean hasAddresses() {
        // False when there is no ServiceInfo or when it reports no host addresses.
        ServiceInfo serviceInfo = getInfo();
        String[] addresses = serviceInfo != null ? serviceInfo.getHostAddresses() : null;
        return addresses != null && addresses.length > 0;
    }

    public void updateLastSeen(long time) {
        this.lastSeen = time;
    }
}
