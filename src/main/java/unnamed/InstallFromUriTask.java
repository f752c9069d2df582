/*
 * Background job that exports diagnostics through ZallatorBridge.ZERO to a uri the caller chose,
 * then reports the outcome on the activity's UI thread. Either way, the callback is answered only
 * from the UI thread.
 */
package unnamed;

import android.app.Activity;
import android.net.Uri;

/**
 * Writes the diagnostics zip to the chosen uri, then answers on the UI thread.
 */
public final class InstallFromUriTask implements Runnable {
    public final Activity activity;
    public final Uri uri;
    public final ResultCallback callback;

    public InstallFromUriTask(Activity activity, Uri uri, ResultCallback callback) {
        this.activity = activity;
        this.uri = uri;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            ZallatorBridge.ZERO.exportDiagnostics(activity, uri);
            // On success, an ErrorReporter built with 1, the callback and an empty JSON object
            // string does the answering.
            activity.runOnUiThread(new ErrorReporter(1, callback, "{}"));
        } catch (Exception e) {
            // Any exception becomes error code "logs", with the exception's message and no
            // details.
            activity.runOnUiThread(() -> callback.error("logs", e.getMessage(), null));
        }
    }
}
