/*
 * Java handle to a Go-side client object, reached only through its reference number. The first
 * constructor creates the Go object through __NewClient and tracks the number it returns. The
 * second constructor wraps a number that already exists. Every other call is a native method
 * forwarded to that Go object.
 */
package app.zallator.androidcore;

import go.Seq;

import java.util.Arrays;

public final class Client implements Seq.Proxy {
  static {Androidcore.touch();}
  
  private final int refnum;
  
  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  public Client(Platform platform, byte[] config, byte[] dnsResolve, String deviceId) {
    this.refnum = __NewClient(platform, config, dnsResolve, deviceId);
    // Registering the number with Seq ties the lifetime of the Go object to this Java instance,
    // the same as the wrapping constructor below.
    Seq.trackGoRef(refnum, this);
  }
  
  public Client(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
  
  private static native int __NewClient(Platform platform, byte[] config, byte[] dnsResolve, String deviceId);
  
  public native void cancel();
  
  public native String request(String method, String path, String body);
  
  public native void setBuildInfo(String versionName, int versionCode);
  
  public native void setNetworkDNS(String dnsServer);
  
  public native void start(int index);
  
  public native void stop();
  
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof Client)) {
      return false;
    }
    Client that = (Client)o;
    return true;
  }
  
  @Override public int hashCode() {
    return Arrays.hashCode(new Object[] { });
  }
  
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("Client").append("{");
    return b.append("}").toString();
  }
}
