// Stands in for the Go core library (libgojni): the native static methods of
// app.zallator.androidcore.Androidcore, run by Robolectric as a shadow.
package app.zallator.androidcore;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Replaces Androidcore's native statics in-process: nothing to initialize, newClient builds a
 * Client directly, and the counters report the shared rx total with tx fixed at 0.
 */
@Implements(Androidcore.class)
public class ShadowAndroidcore {
    /** Bytes the core has read from its tunnels, process-wide like the core's own counters. */
    static final AtomicLong rx = new AtomicLong();

    /** There is no native library to set up. */
    @Implementation
    protected static void _init() {}

    @Implementation
    protected static Client newClient(Platform platform, byte[] config, byte[] dnsResolve, String deviceId) {
        return new Client(platform, config, dnsResolve, deviceId);
    }

    /** {"rx", "tx"}: tx stays 0, the stand-in writes nothing back into the tunnel (no upstream). */
    @Implementation
    protected static String trafficCounters() throws JSONException {
        return new JSONObject().put("rx", rx.get()).put("tx", 0).toString();
    }

    @Resetter
    public static void reset() {
        rx.set(0);
    }
}
