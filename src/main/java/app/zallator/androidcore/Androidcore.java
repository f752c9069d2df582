/*
 * Java entry points to a native Go library bound through gomobile's Seq bridge. Loading the class
 * loads and initializes the native side. The static natives create a Client or read traffic
 * counters as a string. proxyPlatform stands in for a Platform held on the Go side, identified by
 * its reference number.
 */
package app.zallator.androidcore;

import go.Seq;

public abstract class Androidcore {
  static {
    Seq.touch(); // for loading the native library
    // Runs after Seq.touch, because it needs the native library to be loaded already.
    _init();
  }

  private Androidcore() {} // uninstantiable

  // touch is called from other bound packages to initialize this package
  public static void touch() {}
  
  private static native void _init();
  
  public static native Client newClient(Platform platform, byte[] config, byte[] dnsResolve, String deviceId);
  
  public static native String trafficCounters();
  
  public static final class proxyPlatform implements Seq.Proxy, Platform {
    private final int refnum;
    
    public proxyPlatform(int refnum) { 
      this.refnum = refnum;
      Seq.trackGoRef(refnum, this);
    }
    
    /**
     * Raises the Go-side reference count before returning refnum, so the Go object stays alive
     * while Java passes the number on.
     */
    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    @Override public native int openTunnel();
    @Override public native boolean protect(int fd);
    @Override public native void saveState(String state);
  }
  
}
