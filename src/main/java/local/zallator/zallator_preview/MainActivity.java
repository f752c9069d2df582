/*
 * Flutter host activity that registers the zallator/app method channel and completes pending Dart
 * calls when system screens return a result. It handles four of them: VPN consent, log export,
 * update installation and the unknown-sources permission. Three requests park their callback in a
 * field that must be set before their request code comes back. onActivityResult takes and clears
 * that field, so a repeated or stray result finds null and does nothing. finishUpdate is the one
 * path that ends an update attempt: it deletes the downloaded file and answers the pending update
 * callback. dispatchResult maps finished core request paths to log events.
 */
package local.zallator.zallator_preview;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;

import unnamed.ActivityCommand;
import unnamed.ActivityProvider;
import unnamed.AppState;
import unnamed.BaseActivity;
import unnamed.ChannelHandler;
import unnamed.InstallFromUriTask;
import unnamed.InstallerInitializer;
import unnamed.LogEvent;
import unnamed.MessageBus;
import unnamed.MethodCodecs;
import unnamed.MethodDispatcher;
import unnamed.ResultCallback;
import unnamed.ZallatorBridge;
import unnamed.UpdateInstaller;
import unnamed.ValuePair;

public final class MainActivity extends BaseActivity {
    /**
     * Request codes tell results apart in onActivityResult, so the four values must stay distinct.
     */
    public static final int REQUEST_VPN = 123;
    public static final int REQUEST_EXPORT_FILE = 124;
    public static final int REQUEST_UNKNOWN_SOURCES = 125;
    public static final int REQUEST_UPDATE_INSTALL = 126;
    // finishUpdate flags: ignore the passed error message / do not report the update as cancelled
    public static final int DEFAULT_ERROR = 1;
    public static final int NOT_CANCELLED = 2;
    /**
     * first holds the VPN index as a Number and second holds the ResultCallback, until the consent
     * screen returns.
     */
    public ValuePair pendingVpnRequest;
    public ResultCallback pendingFileCallback;
    public ResultCallback pendingUpdateCallback;
    /**
     * Downloaded update package; finishUpdate deletes it and nulls the field whatever the outcome.
     */
    public File downloadedFile;
    /**
     * Its getValue yields the UpdateInstaller used when the unknown-sources screen returns; it is
     * built around an initializer that holds this activity.
     */
    public final ActivityProvider installerProvider;

    public MainActivity() {
        InstallerInitializer initializer = new InstallerInitializer(this);
        installerProvider = new ActivityProvider(initializer);
    }

    /** Registers the app channel that the Dart UI calls. */
    @Override
    public void configureFlutterEngine(MessageBus bus) {
        // Every call on zallator/app goes to a ChannelHandler bound to this activity.
        new MethodDispatcher(bus, "zallator/app", MethodCodecs.DEFAULT, null).setCallHandler(new ChannelHandler(this));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_VPN:
                ValuePair pendingVpnRequest = this.pendingVpnRequest;
                if (pendingVpnRequest == null) break;
                // Casting through Number accepts any boxed numeric type that arrives from the
                // channel and still gives an int index.
                int index = ((Number) pendingVpnRequest.first).intValue();
                ResultCallback callback = (ResultCallback) pendingVpnRequest.second;
                // Cleared before answering, so a second REQUEST_VPN result cannot reuse the same
                // callback.
                this.pendingVpnRequest = null;
                if (resultCode == RESULT_OK) {
                    // On consent the callback is handed on to startVpn together with the saved
                    // index, not answered here.
                    ZallatorVpnService.vpnStarter.startVpn(this, index, callback);
                } else {
                    callback.error("vpn", "Разрешите Туману создать VPN в Android", null);
                }
                break;
            case REQUEST_EXPORT_FILE:
                ResultCallback fileCallback = this.pendingFileCallback;
                if (fileCallback == null) {
                    // Nothing follows the switch, so returning here has the same effect as break.
                    return;
                }
                this.pendingFileCallback = null;
                Uri uri = null;
                if (data != null) {
                    uri = data.getData();
                }
                // A RESULT_OK result that carries no Uri also counts as cancelled.
                if (resultCode != RESULT_OK || uri == null) {
                    fileCallback.error("cancelled", "Сохранение журналов отменено", null);
                    return;
                }
                // The work on the chosen Uri runs on the IO executor, off the main thread, and
                // fileCallback goes along with the task.
                AppState.IO_EXECUTOR.execute(new InstallFromUriTask(this, uri, fileCallback));
                break;
            case REQUEST_UPDATE_INSTALL:
                // Flag trace: RESULT_CANCELED passes only DEFAULT_ERROR, giving a cancelled error.
                // Any other failure code keeps its message and passes NOT_CANCELLED, giving an
                // updates error. RESULT_OK passes both flags, giving success.
                if (resultCode != RESULT_OK) {
                    if (resultCode == RESULT_CANCELED) {
                        finishUpdate(this, null, DEFAULT_ERROR);
                    } else {
                        finishUpdate(this, "Android отклонил обновление", NOT_CANCELLED);
                    }
                } else {
                    finishUpdate(this, null, DEFAULT_ERROR | NOT_CANCELLED);
                }
                break;
            case REQUEST_UNKNOWN_SOURCES:
                UpdateInstaller installer = (UpdateInstaller) this.installerProvider.getValue();
                // From API 26 an app must hold the install-unknown-apps permission; if it is still
                // missing on return, the update ends with an error instead of going on.
                if (Build.VERSION.SDK_INT >= 26) {
                    if (!installer.context.getPackageManager().canRequestPackageInstalls()) {
                        finishUpdate(this, "Разрешите Туману установку обновлений из этого источника", NOT_CANCELLED);
                        return;
                    }
                }
                // Reached with the permission granted, or below API 26: an ActivityCommand for
                // this activity is queued on the command executor.
                AppState.COMMAND_EXECUTOR.execute(new ActivityCommand(2, this));
                break;
        }
    }

    /**
     * The file is deleted and the field cleared before the callback check, so cleanup happens even
     * when no Dart call is waiting. DEFAULT_ERROR discards errorMessage. A missing NOT_CANCELLED
     * flag reports a cancellation.
     */
    public static void finishUpdate(MainActivity mainActivity, String errorMessage, int flags) {
        if ((flags & DEFAULT_ERROR) != 0) {
            errorMessage = null;
        }
        boolean cancelled = (flags & NOT_CANCELLED) == 0;
        File file = mainActivity.downloadedFile;
        if (file != null) {
            file.delete();
        }
        mainActivity.downloadedFile = null;
        ResultCallback callback = mainActivity.pendingUpdateCallback;
        if (callback == null) {
            return;
        }
        mainActivity.pendingUpdateCallback = null;
        // Cancellation wins over the message; for example, flags 0 with a message still gives the
        // cancelled error.
        if (cancelled) {
            callback.error("cancelled", "Установка отменена", null);
            return;
        }
        // Only a real failure message logs UPDATE_FAILED. With no message left, the callback gets
        // an empty JSON object string.
        if (errorMessage != null) {
            ZallatorBridge.ZERO.logEvent(mainActivity, LogEvent.UPDATE_FAILED);
            callback.error("updates", errorMessage, null);
            return;
        }
        callback.success("{}");
    }

    /**
     * succeeded selects between the success and failure event. A failed logout and any unlisted path
     * log nothing.
     */
    public final void dispatchResult(String location, boolean succeeded) {
        LogEvent event;
        // Paths must match exactly, so any variant, for example one with a query string, logs
        // nothing.
        switch (location) {
            case "/support/send":
                event = succeeded ? LogEvent.SUPPORT_SENT : LogEvent.SUPPORT_FAILED;
                break;
            case "/account/logout":
                if (succeeded) {
                    event = LogEvent.ACCOUNT_SIGN_OUT;
                } else {
                    event = null;
                }
                break;
            case "/account/auth/verify":
                event = succeeded ? LogEvent.ACCOUNT_SIGN_IN_OK : LogEvent.ACCOUNT_SIGN_IN_FAILED;
                break;
            default:
                event = null;
                break;
        }
        if (event != null) {
            ZallatorBridge.ZERO.logEvent(this, event);
        }
    }
}
