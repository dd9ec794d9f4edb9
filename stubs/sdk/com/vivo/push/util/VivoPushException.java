// Stand-in for the vivo push SDK (not served): only the members the app calls. The vivo push service exists only on vivo phones, so isSupport() is false here.
package com.vivo.push.util;

public class VivoPushException extends Exception {
    public VivoPushException(String message) {
        super(message);
    }
}
