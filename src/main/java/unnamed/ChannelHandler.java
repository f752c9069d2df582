/*
 * Routes platform-channel calls from the UI to the main activity and unwraps key-event replies;
 * which role an instance plays depends on what target holds. Method calls are split into
 * "request", "connect" and "stop". Requests are keyed on verb and path, and a few routes are
 * handled in place. The update, log-export and VPN-consent flows park their ResultCallback in
 * fields on the activity and refuse a second call while one is parked. Activity results complete
 * those callbacks later. Any other route goes to a background task.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import app.zallator.androidcore.Client;

import java.util.Map;

import local.zallator.zallator_preview.MainActivity;
import local.zallator.zallator_preview.ZallatorVpnService;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChannelHandler implements CallHandler, ResultListener {
    public final Object target;

    public ChannelHandler(Object obj) {
        this.target = obj;
    }

    @Override
    public void onMessageReply(Object message) {
        // In the reply role, target is another ChannelHandler whose own target is the
        // HandledCallback.
        ChannelHandler handler = (ChannelHandler) this.target;
        // A null reply or one without a readable "handled" flag counts as not handled.
        boolean handled = false;
        if (message != null) {
            try {
                handled = ((JSONObject) message).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((HandledCallback) handler.target).onHandled(handled);
    }

    @Override
    public void onMethodCall(CallRecord methodCall, ResultCallback result) {
        MainActivity activity = (MainActivity) this.target;
        ZallatorBridge zallatorBridge = ZallatorBridge.ZERO;
        String body = "{}";
        String method = (String) methodCall.method;
        switch (method) {
            case "request": {
                String path = "";
                String httpMethod = (String) methodCall.argument("method");
                if (httpMethod == null) {
                    httpMethod = "";
                }
                String requestTarget = (String) methodCall.argument("target");
                if (requestTarget != null) {
                    path = requestTarget;
                }
                // The key joins verb and path with a space, so method "GET" and target "/app/info"
                // give "GET /app/info". A missing verb gives " /app/info", which matches no case
                // here and goes to IO_EXECUTOR.
                String route = new StringBuilder(httpMethod).append(" ").append(path).toString();
                switch (route) {
                    case "GET /app/info": {
                        Object info;
                        try {
                            // Failure is captured as a ClosedCause, so Results.exceptionOf returns
                            // null only when the build info was produced.
                            info = JsonValues.getBuildInfo(activity).toString();
                        } catch (Throwable th) {
                            info = new ClosedCause(th);
                        }
                        Throwable failure = Results.exceptionOf(info);
                        if (failure == null) {
                            result.success(info);
                            return;
                        }
                        result.error("about", failure.getMessage(), null);
                        return;
                    }
                    case "POST /updates/open": {
                        // Only one update flow at a time. The result stays in pendingUpdateCallback, so a
                        // second call is refused while it is set.
                        if (activity.pendingUpdateCallback != null) {
                            result.error("updates", "Обновление уже подготавливается", null);
                            return;
                        }
                        // The callback is parked before the permission check, so it is completed
                        // later by the settings result, finishUpdate or the update command.
                        activity.pendingUpdateCallback = result;
                        UpdateInstaller installer = (UpdateInstaller) activity.installerProvider.getValue();
                        if (Build.VERSION.SDK_INT >= 26) {
                            // On API 26 and later, without permission to install packages, the
                            // user is sent to the unknown-sources settings for this package. The
                            // flow resumes in the activity's REQUEST_UNKNOWN_SOURCES result.
                            if (!installer.context.getPackageManager().canRequestPackageInstalls()) {
                                try {
                                    UpdateInstaller current = (UpdateInstaller) activity.installerProvider.getValue();
                                    activity.startActivityForResult(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                            Uri.fromParts("package", current.context.getPackageName(), null)), MainActivity.REQUEST_UNKNOWN_SOURCES);
                                    return;
                                } catch (RuntimeException e) {
                                    // If the settings screen cannot be opened, the failure is
                                    // reported through finishUpdate instead of result.
                                    MainActivity.finishUpdate(activity, "Не удалось открыть разрешение на установку", MainActivity.NOT_CANCELLED);
                                    return;
                                }
                            }
                        }
                        // Install permission is already granted, or not needed below API 26, so
                        // the update work runs as ActivityCommand 2 on COMMAND_EXECUTOR.
                        AppState.COMMAND_EXECUTOR.execute(new ActivityCommand(2, activity));
                        return;
                    }
                    case "POST /logs/export": {
                        // Only one log export at a time. pendingFileCallback is cleared when the
                        // picker fails to start, so the user can try again.
                        if (activity.pendingFileCallback != null) {
                            result.error("logs", "Сохранение журналов уже открыто", null);
                            return;
                        }
                        activity.pendingFileCallback = result;
                        // Asks the system to create a zip document. The chosen location comes back
                        // through REQUEST_EXPORT_FILE, where the parked callback is answered.
                        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT")
                                .addCategory("android.intent.category.OPENABLE").setType("application/zip")
                                .putExtra("android.intent.extra.TITLE", "Туман-журналы.zip");
                        try {
                            activity.startActivityForResult(intent, MainActivity.REQUEST_EXPORT_FILE);
                            return;
                        } catch (RuntimeException e) {
                            activity.pendingFileCallback = null;
                            result.error("logs", e.getMessage(), null);
                            return;
                        }
                    }
                    default:
                        break;
                }
                // Every other route goes to IO_EXECUTOR. Its body is serialized to JSON, or
                // stays "{}" when absent.
                Map map = (Map) methodCall.argument("body");
                if (map != null) {
                    body = new JSONObject(map).toString();
                }
                // Both the raw map and its JSON text are handed to the task, along with the verb,
                // path and callback.
                AppState.IO_EXECUTOR.execute(new ApiRequestTask(httpMethod, path, activity, map, body, result));
                return;
            }
            case "connect": {
                Integer index = (Integer) methodCall.argument("index");
                int intValue;
                // A missing index becomes -1.
                if (index != null) {
                    intValue = index;
                } else {
                    intValue = -1;
                }
                // Only one VPN consent request can be pending; a second connect is refused with a
                // "vpn" error.
                if (activity.pendingVpnRequest != null) {
                    result.error("vpn", "Android уже запрашивает разрешение на VPN", null);
                } else {
                    try {
                        zallatorBridge.logEvent(activity, LogEvent.VPN_CONNECT_REQUEST);
                        // VpnService.prepare returns null when consent is already granted, so the
                        // VPN starts at once. Otherwise the index and callback are parked until
                        // the REQUEST_VPN result arrives.
                        Intent intent = VpnService.prepare(activity);
                        if (intent == null) {
                            ZallatorVpnService.vpnStarter.startVpn(activity, intValue, result);
                        } else {
                            activity.pendingVpnRequest = new ValuePair(Integer.valueOf(intValue), result);
                            activity.startActivityForResult(intent, MainActivity.REQUEST_VPN);
                        }
                    } catch (RuntimeException e) {
                        // Clearing the parked request on failure lets a later connect try again.
                        activity.pendingVpnRequest = null;
                        result.error("vpn", e.getMessage(), null);
                    }
                }
                return;
            }
            case "stop": {
                zallatorBridge.logEvent(activity, LogEvent.VPN_DISCONNECT_REQUEST);
                // A pending consent request is failed as cancelled and dropped, so it cannot start
                // the VPN after the stop.
                ValuePair pair = activity.pendingVpnRequest;
                if (pair != null) {
                    ((ResultCallback) pair.second).error("vpn", "Подключение отменено", null);
                }
                activity.pendingVpnRequest = null;
                ZallatorVpnService service = AppState.service;
                // With a running service, stopping is set first. The client is then cancelled
                // under the AppState lock, and the result goes to an ErrorReporter on VPN_EXECUTOR.
                if (service != null) {
                    service.stopping = true;
                    // The client field is read and cancelled under the shared AppState lock.
                    synchronized (AppState.shared) {
                        Client client = AppState.client;
                        if (client != null) {
                            client.cancel();
                        }
                    }
                    AppState.VPN_EXECUTOR.execute(new ErrorReporter(4, service, result));
                    return;
                }
                // Without a running service, a stop is still sent, the starter gets a cancellation
                // error, and the call itself succeeds with "{}".
                activity.stopService(new Intent(activity, ZallatorVpnService.class));
                ZallatorVpnService.vpnStarter.reportVpnError("Подключение отменено");
                result.success("{}");
                return;
            }
            default:
                break;
        }
        // Only method names other than request, connect and stop reach here, since those three
        // always return.
        result.notImplemented();
    }
}
