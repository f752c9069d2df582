// Stands in for the device's VPN tun interface: Robolectric's android.net.VpnService.Builder
// cannot configure or establish one. establish() gives one end of a pipe; the other end is `peer`.
package unnamed.device;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The far end of the last tunnel: bytes written here are packets the tunnel delivers. */
    public static FileOutputStream peer;
    /** The last established tunnel's settings, e.g. "address 10.0.0.2/32", "route 0.0.0.0/0". */
    public static List<String> settings = new ArrayList<>();

    @RealObject
    VpnService.Builder builder;
    private final List<String> pending = new ArrayList<>();

    private VpnService.Builder add(String setting) {
        pending.add(setting);
        return builder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        return add("session " + session);
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        return add("mtu " + mtu);
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // Any address and prefix length are recorded unchecked, unlike the platform Builder, which
        // throws IllegalArgumentException for an invalid address.
        return add("address " + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return add("route " + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return add("dns " + address);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // This always returns a pipe end, whereas the platform Builder returns null when the app
        // has not been prepared for VPN.
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        peer = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);
        settings = new ArrayList<>(pending);
        return pipe[0];
    }

    @Resetter
    public static void reset() {
        peer = null;
        settings = new ArrayList<>();
    }
}
