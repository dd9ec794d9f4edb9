/*
 * Declares the static native entry points of the sipclient-jni library plus one Java method that
 * loads it; loadLibrary must run before any native method is called, or the JVM throws
 * UnsatisfiedLinkError.
 */
package com.fenlanix.voip;

public class sipservice {
    public  static native  void init(String path);
    public  static native  void finit();
    public  static native  void wakeup(NativeSipClient cli,String hint,int st);
    public  static native  int  setlogfile(String filepath);
    public  static native  int  setloglevel(int level);
    public  static native  int  sethost(String host);
    public  static native  int  version();
    public  static native  int  start();
    public  static native  void stop();
    public  static native  int  enabletls(int port,String cert);
    public  static native  int  enableudp(int port);
    public  static native  int  enabletcp(int port);
    public  static native  void clearconnections();
    public  static native  void run(Runnable r);
    public  static void  loadLibrary(){
        // The name is mapped to the platform file name, for example libsipclient-jni.so on Linux
        // and Android.
        System.loadLibrary("sipclient-jni");
    }
}
