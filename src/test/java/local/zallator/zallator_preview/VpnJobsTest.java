/*
 * Drives the VPN lifecycle through an AppHost, using JSON connect, stop and request messages plus
 * "!" lines that simulate system actions such as consent results, a DNS setting and revocation.
 * Connect asks for consent with request code 123. The service then starts, the tunnel carries
 * bytes and status reports counters. Stop, revoke, logout and a failed tunnel start must each tear
 * the service down. Direct cases also cover the single pending start in
 * ZallatorVpnService.vpnStarter and the pickDnsServer rules, checked against shadowed
 * ConnectivityManager state.
 */
package local.zallator.zallator_preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import unnamed.AppState;
import unnamed.ResultCallback;
import unnamed.console.AppHost;
import unnamed.device.ShadowVpnServiceBuilder;

/** Connect, stop and the system ending the VPN, from the app channel through the service. */
@RunWith(RobolectricTestRunner.class)
public class VpnJobsTest {
    /**
     * Connect to server index 1.
     */
    private static final String CONNECT = "{\"method\":\"connect\",\"args\":{\"index\":1}}";
    private static final String STATUS = "{\"method\":\"request\",\"args\":{\"method\":\"GET\",\"target\":\"/status\"}}";
    private AppHost host;

    @Before
    public void start() {
        host = new AppHost(null);
    }

    /**
     * Feeds one input and returns the newest output line.
     */
    private String last(String input) {
        host.handle(input);
        return host.lines.get(host.lines.size() - 1);
    }

    private String events() throws Exception {
        // Timestamps and their tab are stripped so whole event sequences can be compared.
        return new String(Files.readAllBytes(new File(host.activity.getFilesDir(), "zallator-events.log").toPath()))
                .replaceAll("\\d+\t", "");
    }

    @Test
    public void connectRunsTheTunnelAndStopTearsItDown() throws Exception {
        // Sets the DNS address that status later reports.
        host.handle("!dns 192.0.2.53");
        // Connect waits for consent, shown as an activity started for result with code 123.
        assertTrue(last(CONNECT).startsWith("system: activity for result 123"));
        // Granting consent starts the service in the foreground and answers the connect.
        host.handle("!result 123 ok");
        assertTrue(host.lines.contains("system: foreground notification Туман: Управление VPN-подключением"));
        assertTrue(host.lines.contains("connect -> success {}"));
        // Bytes written to the shadow builder's peer end reach the app through the tunnel and
        // count as received.
        ShadowVpnServiceBuilder.peer.write(new byte[100]);
        ShadowVpnServiceBuilder.peer.flush();
        JSONObject status = null;
        // The tunnel is read on another thread, so status is polled up to 100 times at 10 ms,
        // about one second, until rx reaches 100.
        for (int i = 0; i < 100 && (status == null || status.getLong("rx") < 100); i++) {
            Thread.sleep(10);
            status = new JSONObject(last(STATUS).substring("request -> success ".length()));
        }
        assertTrue(status.getBoolean("running"));
        assertEquals(1, status.getInt("active"));
        assertEquals("192.0.2.53", status.getString("dns"));
        assertEquals(100, status.getLong("rx"));
        // The descriptor is kept because the service is gone after stop; its file descriptor must
        // then be invalid.
        ParcelFileDescriptor tunnel = AppState.service.tunnelDescriptor;
        host.handle("{\"method\":\"stop\"}");
        assertTrue(host.lines.contains("stop -> success {}"));
        assertTrue(host.lines.contains("system: service destroyed"));
        assertNull(AppState.service);
        assertTrue(last(STATUS).contains("\"running\":false"));
        assertTrue(!tunnel.getFileDescriptor().valid());
        // The connected index was posted as preferred, so a connect without one uses it.
        host.handle("{\"method\":\"connect\",\"args\":{}}");
        host.handle("!result 123 ok");
        assertTrue(last(STATUS).contains("\"active\":1"));
        host.handle("{\"method\":\"stop\"}");
        // Two full connect and stop rounds each log a connect request, a success and a disconnect
        // request.
        assertEquals("VPN_CONNECT_REQUEST\nVPN_CONNECTED\nVPN_DISCONNECT_REQUEST\nVPN_CONNECT_REQUEST\nVPN_CONNECTED\n"
                + "VPN_DISCONNECT_REQUEST\n", events());
    }

    @Test
    public void consentRefusedPendingOrCancelled() {
        // The first connect leaves consent pending.
        host.handle(CONNECT);
        // A second connect while consent is pending is refused at once.
        assertEquals("connect -> error vpn: Android уже запрашивает разрешение на VPN", last(CONNECT));
        // Cancelling the consent answers the pending connect with an error.
        assertEquals("connect -> error vpn: Разрешите Туману создать VPN в Android", last("!result 123 cancel"));
        host.handle(CONNECT);
        // Stop during a pending consent cancels that connect, still succeeds and leaves no
        // service.
        host.handle("{\"method\":\"stop\"}");
        assertTrue(host.lines.contains("connect -> error vpn: Подключение отменено"));
        assertTrue(host.lines.contains("stop -> success {}"));
        assertNull(host.service);
    }

    @Test
    public void revokeAndLogoutEndTheVpn() {
        host.handle(CONNECT);
        host.handle("!result 123 ok");
        // Revoking stops the service the way stop does.
        host.handle("!revoke");
        assertTrue(host.lines.contains("system: service destroyed"));
        assertTrue(last(STATUS).contains("\"running\":false"));
        // A new connect after revoke works.
        host.handle(CONNECT);
        host.handle("!result 123 ok");
        assertTrue(last(STATUS).contains("\"running\":true"));
        // Logging out through the request route also stops the VPN.
        host.handle("{\"method\":\"request\",\"args\":{\"method\":\"POST\",\"target\":\"/account/logout\"}}");
        assertNull(host.service);
        assertTrue(last(STATUS).contains("\"running\":false"));
    }

    /** A device that gives no tunnel interface. */
    @Implements(VpnService.Builder.class)
    public static class NoTunnel extends ShadowVpnServiceBuilder {
        @Override
        @Implementation
        protected ParcelFileDescriptor establish() {
            return null;
        }
    }

    @Test
    @Config(shadows = NoTunnel.class)
    public void coreStartFailureTearsDownOnce() throws Exception {
        host.handle(CONNECT);
        host.handle("!result 123 ok");
        assertTrue(host.lines.contains("connect -> error vpn: Android не создал VPN-интерфейс"));
        // The failure path must destroy the service once, not once per cleanup step.
        assertEquals(1, host.lines.stream().filter("system: service destroyed"::equals).count());
        // A failed start logs no disconnect request.
        assertEquals("VPN_CONNECT_REQUEST\nVPN_CONNECT_FAILED\n", events());
    }

    /**
     * Filled by recorder callbacks as "success result" or "code: message".
     */
    private final List<String> answers = new ArrayList<>();

    private ResultCallback recorder() {
        return new ResultCallback() {
            public void success(Object result) {
                answers.add("success " + result);
            }

            public void error(String code, String message, Object details) {
                answers.add(code + ": " + message);
            }

            public void notImplemented() {
                answers.add("notImplemented");
            }
        };
    }

    @Test
    public void oneStartAtATimeAndDestroyAnswersThePendingStart() {
        // The service is created but not started, and two starts are then requested through the
        // static vpnStarter.
        ServiceController<ZallatorVpnService> service = Robolectric.buildService(ZallatorVpnService.class).create();
        ZallatorVpnService.vpnStarter.startVpn(host.activity, 0, recorder());
        // A second start while one is pending is refused with an error at once.
        ZallatorVpnService.vpnStarter.startVpn(host.activity, 0, recorder());
        // Destroying the service answers the pending start with a cancellation.
        service.destroy();
        // Idling the main looper runs anything posted there before the answers are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("vpn: Подключение уже запускается", "vpn: Подключение отменено"), answers);
    }

    /**
     * Gives the active network the listed capabilities and DNS servers, then asks the service
     * which server to use.
     */
    private String pick(ZallatorVpnService service, int[] capabilities, String... servers) throws Exception {
        ConnectivityManager connectivity = service.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // Default capabilities are cleared so only the listed ones apply.
        shadowOf(caps).clearCapabilities();
        for (int capability : capabilities) {
            shadowOf(caps).addCapability(capability);
        }
        shadowOf(connectivity).setNetworkCapabilities(network, caps);
        LinkProperties properties = new LinkProperties();
        for (String server : servers) {
            properties.addDnsServer(InetAddress.getByName(server));
        }
        shadowOf(connectivity).setLinkProperties(network, properties);
        return service.pickDnsServer();
    }

    @Test
    public void pickDnsServerRules() throws Exception {
        ZallatorVpnService service = Robolectric.buildService(ZallatorVpnService.class).create().get();
        int[] usable = {NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_VPN};
        // With no link properties set yet, no server is picked and the result is empty.
        assertEquals("", service.pickDnsServer());
        assertEquals("192.0.2.1", pick(service, usable, "::1", "2001:db8::1", "0.0.0.0", "192.0.2.1"));
        // The expected IPv6 text comes from getHostAddress, so its format matches what the service
        // produces.
        String global = InetAddress.getByName("2001:db8::1").getHostAddress();
        assertEquals(global, pick(service, usable, "224.0.0.1", "2001:db8::1"));
        // A link-local address keeps its scope suffix, here %3.
        assertEquals(InetAddress.getByName("fe80::1").getHostAddress() + "%3", pick(service, usable, "fe80::1%3"));
        // A network that is validated but not marked NOT_VPN, or the reverse, gives no server.
        assertEquals("", pick(service, new int[] {NetworkCapabilities.NET_CAPABILITY_VALIDATED}, "192.0.2.1"));
        assertEquals("", pick(service, new int[] {NetworkCapabilities.NET_CAPABILITY_NOT_VPN}, "192.0.2.1"));
    }
}
