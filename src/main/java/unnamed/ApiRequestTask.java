/*
 * Carries out one API call as a Runnable: a few exact method and path pairs are handled locally
 * (the autoconnect setting, deleting the event log, sending a support report), and all others are
 * forwarded to the core Client from AppState. After that step, a GET /status reply gains extra
 * fields, and a logout stops any running VPN service. The activity is then told whether the call
 * succeeded, and an ErrorReporter carrying either the response or the exception is posted to the
 * UI thread.
 */
package unnamed;

import android.content.Context;

import app.zallator.androidcore.Androidcore;
import app.zallator.androidcore.Client;

import java.io.File;
import java.util.Map;

import local.zallator.zallator_preview.MainActivity;
import local.zallator.zallator_preview.ZallatorVpnService;

import org.json.JSONObject;

public final class ApiRequestTask implements Runnable {
    public final String method;
    public final String path;
    public final MainActivity activity;
    public final Map params;
    public final String body;
    public final ResultCallback callback;

    public ApiRequestTask(String method, String path, MainActivity activity, Map params, String body, ResultCallback callback) {
        this.method = method;
        this.path = path;
        this.activity = activity;
        this.params = params;
        this.body = body;
        this.callback = callback;
    }

    @Override
    public final void run() {
        String method = this.method;
        String path = this.path;
        MainActivity activity = this.activity;
        Map params = this.params;
        String body = this.body;
        ResultCallback callback = this.callback;
        try {
            String response;
            // The query string is part of the path, so only "on=0" and "on=1" match exactly;
            // "on=true" or extra parameters fall through to the default branch and go to the core.
            String key = method + " " + path;
            switch (key) {
                case "POST /autoconnect?on=0":
                case "POST /autoconnect?on=1":
                    // "…on=1" ends with "1", so enabled is true; "…on=0" gives false.
                    boolean enabled = path.endsWith("1");
                    // commit() writes synchronously and returns false on failure; the exception
                    // sends the call into the catch block, so the caller sees a failure.
                    if (!activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("autoconnect", enabled).commit()) {
                        throw new IllegalStateException("Не удалось сохранить автоподключение");
                    }
                    response = "{}";
                    break;
                case "POST /clear-logs":
                    // The delete runs while holding the ZallatorBridge.ZERO monitor, so it cannot
                    // overlap any other block synchronized on that object.
                    synchronized (ZallatorBridge.ZERO) {
                        File eventLog = new File(activity.getFilesDir(), "zallator-events.log");
                        // A log file that doesn't exist counts as success; only a failed delete of
                        // an existing file throws.
                        if (eventLog.exists() && !eventLog.delete()) {
                            throw new IllegalStateException("Не удалось очистить журналы");
                        }
                        response = "{}";
                    }
                    break;
                case "POST /support/send": {
                    // The report carries whether the core is currently running.
                    Client supportClient = AppState.shared.clientFor(activity);
                    String status = supportClient.request("GET", "/status", "{}");
                    // optBoolean gives false when "running" is absent.
                    boolean connected = new JSONObject(status).optBoolean("running");
                    String report = ZallatorBridge.buildStatusReport(activity, params == null ? Defaults.EMPTY_PARAMS : params, connected);
                    // The built report is sent in place of the caller's body, which this branch
                    // ignores.
                    response = supportClient.request(method, path, report);
                    break;
                }
                default:
                    Client client = AppState.shared.clientFor(activity);
                    response = client.request(method, path, body);
                    break;
            }
            // This applies to every GET /status, including one answered by the default branch; a
            // reply that isn't a JSON object throws and the call is reported as failed.
            if (method.equals("GET") && path.equals("/status")) {
                // Adds the autoconnect setting and the traffic counters to the status reply.
                JSONObject statusJson = new JSONObject(response);
                AppState appState = AppState.shared;
                // Defaults to false when the setting was never saved.
                boolean autoconnect = activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("autoconnect", false);
                statusJson.put("autoconnect", autoconnect);
                response = appState.mergeStatus(statusJson, new JSONObject(Androidcore.trafficCounters())).toString();
            }
            // Matches on the path alone, whatever the method.
            if (path.equals("/account/logout")) {
                // Stops a running VPN service after logging out.
                ZallatorVpnService vpnService = AppState.service;
                if (vpnService != null) {
                    // The flag is set before the active client is cancelled and before the stop
                    // task is queued on VPN_EXECUTOR.
                    vpnService.stopping = true;
                    synchronized (AppState.shared) {
                        Client activeClient = AppState.client;
                        if (activeClient != null) {
                            activeClient.cancel();
                        }
                    }
                    AppState.VPN_EXECUTOR.execute(new ErrorReporter(4, vpnService, null));
                }
            }
            // Runs only when every earlier step, including the status merge and the logout
            // handling, completed without throwing.
            activity.dispatchResult(path, true);
            activity.runOnUiThread(new ErrorReporter(1, callback, response));
        } catch (Exception e) {
            activity.dispatchResult(path, false);
            activity.runOnUiThread(new ErrorReporter(2, callback, e));
        }
    }
}
