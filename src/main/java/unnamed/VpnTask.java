/*
 * A Runnable that carries a kind code, a payload and an int argument, and is posted to executors.
 * Kind 1 makes a connection attempt. On success it may schedule a kind 2 task on the IO executor
 * to record the active account index. On failure it may stop the service through an ErrorReporter.
 * The service's stopping flag is checked both before and after start, so a stop requested
 * meanwhile turns the attempt into the failure path.
 */
package unnamed;

import android.view.View;

import app.zallator.androidcore.Client;

import java.util.Arrays;

import local.zallator.zallator_preview.ZallatorVpnService;

import org.json.JSONObject;

/**
 * Runs one of three jobs chosen by kind: 0 reports a system UI visibility change, 1 connects the
 * VPN client with the given account index, any other value posts a preferred account index.
 */
public final class VpnTask implements Runnable {
    public final int kind;
    public final Object payload;
    public final int arg;

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                SystemUiListener listener = (SystemUiListener) payload;
                int visibility = arg;
                SystemChannel systemChannel = listener.plugin.systemChannel;

                // Overlays are visible while SYSTEM_UI_FLAG_FULLSCREEN is clear
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    ((MethodDispatcher) systemChannel.channel).invokeMethod("SystemChrome.systemUIChange", Arrays.asList(Boolean.TRUE), null);
                } else {
                    ((MethodDispatcher) systemChannel.channel).invokeMethod("SystemChrome.systemUIChange", Arrays.asList(Boolean.FALSE), null);
                }
                break;
            }
            case 1: {
                ZallatorVpnService service = (ZallatorVpnService) payload;
                int index = arg;
                ZallatorBridge vpnStarter = ZallatorVpnService.vpnStarter;
                ZallatorBridge events = ZallatorBridge.ZERO;

                try {
                    if (service.stopping) {
                        throw new IllegalStateException("Подключение отменено");
                    }
                    Client client = AppState.shared.clientFor(service);
                    client.setNetworkDNS(service.pickDnsServer());
                    client.start(index);

                    if (service.stopping) {
                        throw new IllegalStateException("Подключение отменено");
                    }

                    // When the status reply has no active field, optInt gives -1 and no post is
                    // scheduled. For example, {"active":2} schedules a task that POSTs {"index":2}
                    // to /account/preferred.
                    int active = new JSONObject(client.request("GET", "/status", "{}")).optInt("active", -1);
                    if (active >= 0) {
                        AppState.IO_EXECUTOR.execute(new VpnTask(service, client, active));
                    }

                    events.logEvent(service, LogEvent.VPN_CONNECTED);
                    // On success, null is reported through the same call that carries failure
                    // messages.
                    vpnStarter.reportVpnError(null);
                } catch (Exception e) {
                    events.logEvent(service, LogEvent.VPN_CONNECT_FAILED);

                    String str = e.getMessage();
                    // This fallback message is used when the exception carries no message of its
                    // own.
                    if (str == null) {
                        str = "Не удалось подключиться";
                    }
                    vpnStarter.reportVpnError(str);

                    Object running;
                    // The status query can fail as well. Its throwable is wrapped and then
                    // discarded below, so a failed query, or a missing or false running field,
                    // counts as not running.
                    try {
                        running = new JSONObject(
                                AppState.shared.clientFor(service).request("GET", "/status", "{}")
                        ).optBoolean("running");
                    } catch (Throwable t) {
                        running = new ClosedCause(t);
                    }
                    Object status = running;
                    if (status instanceof ClosedCause) status = null;
                    boolean isRunning = Boolean.TRUE.equals(status);
                    // If the client still reports running, or the service is already stopping, the
                    // service is left alone. Otherwise the service is marked stopping, the shared
                    // active client is cancelled while holding the AppState.shared monitor, and a
                    // kind 4 ErrorReporter is posted to the VPN executor.
                    if (!service.stopping && !isRunning) {
                        service.stopping = true;
                        synchronized (AppState.shared) {
                            Client activeClient = AppState.client;
                            if (activeClient != null) activeClient.cancel();
                        }
                        AppState.VPN_EXECUTOR.execute(new ErrorReporter(4, service, null));
                    }
                }
                break;
            }
            default: {
                Client client = (Client) payload;
                int index = arg;
                try {
                    // Failures in building or posting the request are swallowed, so kind 2 gives
                    // no feedback.
                    JSONObject json = (new JSONObject()).put("index", index);
                    client.request("POST", "/account/preferred", json.toString());
                } catch (Throwable ignored) {
                }
                break;
            }
        }
    }

    /**
     * Always builds a kind 2 task that posts arg as the preferred index through the given client.
     * The service argument is not stored.
     */
    public VpnTask(final ZallatorVpnService service, final Client payload, int arg) {
        super();
        this.kind = 2;
        this.payload = payload;
        this.arg = arg;
    }

    /**
     * For kind 0 the payload must be a SystemUiListener and arg a visibility mask. For kind 1 it
     * must be a ZallatorVpnService and arg the account index.
     */
    public VpnTask(final Object payload, int arg, int kind) {
        super();
        this.kind = kind;
        this.payload = payload;
        this.arg = arg;
    }
}
