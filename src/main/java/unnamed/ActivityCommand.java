/*
 * Runnable job whose kind picks the work: stopping the shared core client, or fetching an update
 * offer from the core, downloading it and launching the package installer. The network and file
 * work runs on the calling thread. Every update outcome reaches MainActivity through
 * runOnUiThread, so finishUpdate and startActivityForResult run on the UI thread.
 */
package unnamed;

import android.content.Intent;

import app.zallator.androidcore.Client;

import java.io.File;

import local.zallator.zallator_preview.MainActivity;
import local.zallator.zallator_preview.ZallatorVpnService;

import org.json.JSONObject;

/**
 * Kind 2 runs an update for the MainActivity target: the core's offer is downloaded and checked,
 * then handed to the package installer. Kind 6 stops the core client once the VPN service target
 * is destroyed.
 */
public final class ActivityCommand implements Runnable {
    public final int kind;
    public final Object target;

    public ActivityCommand(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        // Kind 6 holds the AppState.shared monitor, the same lock clientFor takes, so no client is
        // created or handed out while it is being stopped; a null client leaves nothing to stop.
        if (kind == 6) {
            synchronized (AppState.shared) {
                Client client = AppState.client;
                if (client != null) {
                    client.stop();
                }
            }
            return;
        }
        // Any kind other than 6 is treated as the update job, so target must be a MainActivity; a
        // wrong type makes this cast throw before the try.
        final MainActivity activity = (MainActivity) target;
        try {
            UpdateInstaller installer = (UpdateInstaller) activity.installerProvider.getValue();
            // The request body is an empty JSON object; on first use clientFor also creates the
            // client and loads the saved core state.
            String offer = AppState.shared.clientFor(activity).request("GET", "/updates", "{}");
            File file = installer.downloadUpdate(new JSONObject(offer));
            // A null file ends the update with no message and both flags combined, DEFAULT_ERROR
            // and NOT_CANCELLED.
            if (file == null) {
                activity.runOnUiThread(() -> MainActivity.finishUpdate(activity, null, MainActivity.DEFAULT_ERROR | MainActivity.NOT_CANCELLED));
                return;
            }
            activity.downloadedFile = file;
            final Intent intent = installer.createInstallIntent(file);
            activity.runOnUiThread(() -> {
                if (intent == null) {
                    MainActivity.finishUpdate(activity, "Не удалось открыть установщик", MainActivity.NOT_CANCELLED);
                } else {
                    activity.startActivityForResult(intent, MainActivity.REQUEST_UPDATE_INSTALL);
                }
            });
        } catch (Exception e) {
            // A failure in the request, the JSON parsing or the download is reported with its
            // message, which may be null.
            activity.runOnUiThread(() -> MainActivity.finishUpdate(activity, e.getMessage(), MainActivity.NOT_CANCELLED));
        }
    }
}
