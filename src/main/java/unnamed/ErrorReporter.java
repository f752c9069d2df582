/*
 * Runnable that answers a ResultCallback or tears down the VPN, with kind choosing the branch.
 * Fields a and b are cast to a different type in each branch, so a job built with wrong types
 * fails only when it runs, and an unknown kind does nothing. Kind 4 does the teardown wherever it
 * runs, then posts its outcome to mainHandler as a kind 5 job, so the callback is answered on the
 * main thread.
 */
package unnamed;

import android.app.Service;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import local.zallator.zallator_preview.ZallatorVpnService;

/**
 * Runs one job chosen by kind: 1 answers callback a with success b; 2 answers callback a with the
 * error of exception b; 4 tears down the VPN service a, then answers callback b (if any) through
 * kind 5 on the main thread; 5 answers the pending start b: a null error a is success "{}", any
 * other is error "vpn".
 */
public final class ErrorReporter implements Runnable {
    public final int kind;
    public final Object a;
    public final Object b;

    public ErrorReporter(int kind, Object a, Object b) {
        this.kind = kind;
        this.a = a;
        this.b = b;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                ((ResultCallback) a).success(b);
                break;
            case 2:
                ((ResultCallback) a).error("api", ((Throwable) b).getMessage(), null);
                break;
            case 4: {
                ZallatorVpnService service = (ZallatorVpnService) a;
                ConnectivityManager connectivityManager = service.getSystemService(ConnectivityManager.class);
                String error = null;
                try {
                    // Only the VPN's own network is waited away: the default moves off it once the
                    // tunnel is closed.
                    Network previous = connectivityManager.getActiveNetwork();
                    NetworkCapabilities capabilities = previous == null ? null
                            : connectivityManager.getNetworkCapabilities(previous);
                    // A default network that is missing or not a VPN is replaced by null before
                    // the wait.
                    if (capabilities == null || capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                        previous = null;
                    }
                    // The tunnel is closed and the service stopped before the network wait, so the
                    // reply is posted only after the wait returns or throws.
                    service.closeTunnel();
                    service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                    service.stopSelf();
                    ZallatorVpnService.waitForNetworkChange(connectivityManager, previous);
                } catch (Exception e) {
                    // An exception without a message falls back to toString, so the error text is
                    // never null.
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                // When b is not a ResultCallback, no reply is sent, but the teardown has still
                // been done.
                if (b instanceof ResultCallback) {
                    ZallatorVpnService.mainHandler.post(new ErrorReporter(5, error, b));
                }
                break;
            }
            case 5:
                // a carries kind 4's error text; null means the teardown succeeded.
                if (a == null) {
                    ((ResultCallback) b).success("{}");
                } else {
                    ((ResultCallback) b).error("vpn", (String) a, null);
                }
                break;
        }
    }
}
