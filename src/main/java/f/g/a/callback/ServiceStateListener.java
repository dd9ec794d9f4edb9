/*
 * Receives a resolved jmDNS service and changes to a working flag.
 */
package f.g.a.callback;

import javax.jmdns.ServiceInfo;

public interface ServiceStateListener {
    void onServiceResolved(ServiceInfo serviceInfo);

    void onStateChanged(boolean working);
}
