// Stand-in for the native SIP engine sipclient-jni (libsipclient-jni.so, a device-level engine
// that does not run on the JVM): the process-wide part behind com.fenlanix.voip.sipservice.
// loadLibrary loads nothing; run(Runnable) runs the task at once on the calling thread (the engine
// would run it on its own thread and wait); the per-client part is ShadowNativeSipClient.
package com.fenlanix.voip;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(sipservice.class)
public class ShadowSipservice {

    /** The engine's version number, as version() reports it. */
    public static final int VERSION = 0x010000;

    private static boolean initialized;
    private static boolean started;
    private static String name;
    private static String host;
    private static String logFile;
    private static int logLevel;
    private static int tcpPort = -1;
    private static int udpPort = -1;
    private static int tlsPort = -1;

    @Implementation
    protected static void loadLibrary() {
    }

    @Implementation
    protected static void init(String path) {
        name = path;
        initialized = true;
    }

    @Implementation
    protected static void finit() {
        started = false;
        initialized = false;
    }

    @Implementation
    protected static void wakeup(NativeSipClient cli, String hint, int st) {
    }

    @Implementation
    protected static int setlogfile(String filepath) {
        logFile = filepath;
        return 0;
    }

    @Implementation
    protected static int setloglevel(int level) {
        logLevel = level;
        return 0;
    }

    @Implementation
    protected static int sethost(String h) {
        host = h;
        return 0;
    }

    @Implementation
    protected static int version() {
        return VERSION;
    }

    /** Fails (-1) before init. */
    @Implementation
    protected static int start() {
        if (!initialized) {
            return -1;
        }
        started = true;
        return 0;
    }

    /** Ends every call and registration, as the engine does when it stops. */
    @Implementation
    protected static void stop() {
        ShadowNativeSipClient.dropConnections(false);
        started = false;
    }

    @Implementation
    protected static int enabletls(int port, String cert) {
        tlsPort = port;
        return 0;
    }

    @Implementation
    protected static int enableudp(int port) {
        udpPort = port;
        return 0;
    }

    @Implementation
    protected static int enabletcp(int port) {
        tcpPort = port;
        return 0;
    }

    /** The transport connections are gone: every registered client is told it is unregistered. */
    @Implementation
    protected static void clearconnections() {
        ShadowNativeSipClient.dropConnections(true);
    }

    @Implementation
    protected static void run(Runnable r) {
        r.run();
    }

    public static boolean isStarted() {
        return started;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static String getName() {
        return name;
    }

    public static String getLogFile() {
        return logFile;
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static int getTcpPort() {
        return tcpPort;
    }

    @Resetter
    public static void reset() {
        initialized = false;
        started = false;
        name = null;
        host = null;
        logFile = null;
        logLevel = 0;
        tcpPort = -1;
        udpPort = -1;
        tlsPort = -1;
        ShadowNativeSipClient.reset();
    }
}
