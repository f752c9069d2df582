// Stands in for the Go core's client (libgojni): the native methods of
// app.zallator.androidcore.Client, run by Robolectric as a shadow over a Java core state.
package app.zallator.androidcore;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Keeps each client's state in a Java Core, held in a static map under the increasing number that
 * __NewClient returns; instance methods find it through the Client's refnum field. start asks the
 * platform for a tunnel descriptor, reopens it through /proc/self/fd and drains it on a daemon
 * thread into the shared rx counter until stop closes it. request answers a fixed set of routes
 * from the Core: sign-in derives an account from the code's SHA-256, which is saved through the
 * platform before it is applied, and update offers come from a system property. reset stops every
 * tunnel and forgets all clients.
 */
@Implements(Client.class)
public class ShadowClient {
    /** Names the system property holding the update offer: a JSON text or a file path. */
    public static final String UPDATES_OFFER = "zallator.updates.offer";

    /** One native client's state. */
    static final class Core {
        Platform platform;
        String deviceId;
        String versionName;
        int versionCode;
        String networkDns = "";
        boolean running;
        int active;
        int preferred = -1;
        String account;
        final List<JSONObject> supportRequests = new ArrayList<>();
        FileInputStream tunnel;
    }

    static final HashMap<Integer, Core> cores = new HashMap<>();
    static int lastRefnum;

    @RealObject
    Client client;

    @Implementation
    protected static int __NewClient(Platform platform, byte[] config, byte[] dnsResolve, String deviceId) throws JSONException {
        Core core = new Core();
        core.platform = platform;
        core.deviceId = deviceId;
        // The saved state is JSON text; empty means nothing saved.
        if (config != null && config.length > 0) {
            core.account = new JSONObject(new String(config, StandardCharsets.UTF_8)).optString("account", null);
        }
        synchronized (cores) {
            cores.put(++lastRefnum, core);
            return lastRefnum;
        }
    }

    private Core core() {
        synchronized (cores) {
            return cores.get((Integer) ReflectionHelpers.getField(client, "refnum"));
        }
    }

    @Implementation
    protected void setBuildInfo(String versionName, int versionCode) {
        Core c = core();
        synchronized (c) {
            c.versionName = versionName;
            c.versionCode = versionCode;
        }
    }

    @Implementation
    protected void setNetworkDNS(String dnsServer) {
        Core c = core();
        synchronized (c) {
            c.networkDns = dnsServer;
        }
    }

    /** Opens the tunnel through the platform and counts the bytes read from it on a thread. */
    @Implementation
    protected void start(int index) throws IOException {
        Core c = core();
        stop();
        // The platform is called outside the state's lock: the app may hold its own lock meanwhile.
        int fd = c.platform.openTunnel();
        // A descriptor of its own on the same tunnel, as the Go core dups the fd.
        FileInputStream in = new FileInputStream("/proc/self/fd/" + fd);
        synchronized (c) {
            c.tunnel = in;
            c.running = true;
            c.active = index >= 0 ? index : Math.max(c.preferred, 0);
        }
        Thread reader = new Thread(() -> count(c, in), "core-tunnel");
        reader.setDaemon(true);
        reader.start();
    }

    private static void count(Core c, FileInputStream in) {
        byte[] buffer = new byte[65536];
        try {
            while (true) {
                synchronized (c) {
                    if (c.tunnel != in) return;
                }
                int n = in.read(buffer);
                if (n > 0) {
                    ShadowAndroidcore.rx.addAndGet(n);
                } else {
                    Thread.sleep(10); // nothing queued yet
                }
            }
        } catch (IOException | InterruptedException e) {
            // the tunnel was closed
        }
    }

    private static void stopTunnel(Core c) {
        if (c.tunnel != null) {
            try {
                c.tunnel.close();
            } catch (IOException ignored) {
            }
            c.tunnel = null;
        }
        c.running = false;
    }

    @Implementation
    protected void stop() {
        Core c = core();
        synchronized (c) {
            stopTunnel(c);
        }
    }

    @Implementation
    protected void cancel() {
        stop();
    }

    @Implementation
    protected String request(String method, String path, String body) throws Exception {
        Core c = core();
        JSONObject in = body == null || body.isEmpty() ? new JSONObject() : new JSONObject(body);
        switch (method + " " + path) {
            case "GET /status":
                synchronized (c) {
                    JSONObject status = new JSONObject().put("running", c.running);
                    if (c.running) status.put("active", c.active);
                    return status.put("account", c.account == null ? JSONObject.NULL : c.account)
                            .put("dns", c.networkDns).toString();
                }
            case "POST /account/preferred":
                synchronized (c) {
                    c.preferred = in.getInt("index");
                }
                return "{}";
            case "POST /account/auth/verify": {
                String code = in.optString("code").trim();
                if (code.isEmpty()) throw new IllegalArgumentException("code is required");
                String account = accountFor(code);
                setAccount(c, account);
                return new JSONObject().put("account", account).toString();
            }
            case "POST /account/logout":
                setAccount(c, null);
                return "{}";
            case "POST /support/send":
                if (in.optString("message").trim().isEmpty()) throw new IllegalArgumentException("message is required");
                if (!in.has("request_id")) in.put("request_id", UUID.randomUUID().toString());
                synchronized (c) {
                    if (!in.has("device_id")) in.put("device_id", c.deviceId);
                    c.supportRequests.add(in);
                }
                return new JSONObject().put("request_id", in.get("request_id")).toString();
            case "GET /updates":
                return updateOffer();
            default:
                throw new IllegalArgumentException("unknown route: " + method + " " + path);
        }
    }

    /** The account a sign-in code stands for: the first 12 hex digits of its SHA-256. */
    private static String accountFor(String code) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(code.getBytes(StandardCharsets.UTF_8));
        StringBuilder id = new StringBuilder("acc-");
        for (int i = 0; i < 6; i++) id.append(String.format("%02x", hash[i] & 0xff));
        return id.toString();
    }

    /** Changes the signed-in account once the platform has saved the new state. */
    private static void setAccount(Core c, String account) throws Exception {
        synchronized (c) {
            if (Objects.equals(account, c.account)) return;
        }
        JSONObject state = new JSONObject();
        if (account != null) state.put("account", account);
        c.platform.saveState(state.toString());
        synchronized (c) {
            c.account = account;
        }
    }

    private static String updateOffer() throws IOException {
        String offer = System.getProperty(UPDATES_OFFER, "").trim();
        if (offer.isEmpty()) return "{}";
        return offer.startsWith("{") ? offer : new String(Files.readAllBytes(Paths.get(offer)), StandardCharsets.UTF_8);
    }

    @Resetter
    public static void reset() {
        synchronized (cores) {
            for (Core c : cores.values()) {
                synchronized (c) {
                    stopTunnel(c);
                }
            }
            cores.clear();
        }
    }
}
