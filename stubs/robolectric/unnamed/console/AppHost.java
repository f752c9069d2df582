/*
 * Stand-in for the Dart UI and the Android system around MainActivity (the start, and the tests):
 * sends method calls to the app channel as the Dart UI would and prints the replies; prints every
 * message the app sends to the Dart side and what it asks of the system; runs the services it
 * starts as Android would, and answers its activity results. Between inputs it waits until the
 * main looper and the app's executors are idle.
 */
package unnamed.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import local.zallator.zallator_preview.MainActivity;
import local.zallator.zallator_preview.ZallatorVpnService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowService;

import unnamed.AppState;
import unnamed.CallRecord;
import unnamed.EngineMessenger;
import unnamed.MessageReply;
import unnamed.MethodCodecs;
import unnamed.PlatformException;
import unnamed.Utf8Codec;
import unnamed.ZallatorBridge;

/**
 * Drives MainActivity as both the Dart side of its messenger and the Android system: handle reads
 * one line, sends a JSON call through call or a '!' action through system, then calls settle.
 * Calls are encoded with MethodCodecs and delivered on zallator/app; a null reply prints
 * notImplemented, and any other reply is decoded by ZallatorBridge.ZERO, whose PlatformException
 * becomes an error line. settle repeats rounds of idling the main looper, draining started
 * activities and services and polling the three executors. It ends only after three rounds in a
 * row in which nothing was busy, sleeping 5 ms after a busy round and 20 ms after a quiet one.
 * systemActions creates the service on its first start intent, passes each start on with an
 * increasing startId, and destroys the service on stopService, stopSelf, or a stopSelf id equal to
 * the latest start. Every printed line is also kept in lines.
 */
public final class AppHost implements EngineMessenger.DartSide {
    public final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
    public final MainActivity activity;
    public ServiceController<ZallatorVpnService> service;
    private final PrintStream out;
    private final Application app = RuntimeEnvironment.getApplication();
    private boolean keyHandled;
    private int startId;
    private Notification notification;
    private int keyLogs;

    public AppHost(PrintStream out) {
        this.out = out;
        // Tests share one JVM: each host starts from a process with no service, client or start.
        AppState.service = null;
        AppState.client = null;
        ZallatorVpnService.statusCallback = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.messenger.dart = this;
        settle();
    }

    public void print(String line) {
        lines.add(line);
        if (out != null) {
            out.println(line);
        }
    }

    /** One input line: a JSON method call, or a system action after '!'. */
    public void handle(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        try {
            if (line.startsWith("!")) {
                system(line.substring(1).trim().split("\\s+"));
            } else {
                JSONObject call = new JSONObject(line);
                call(call.getString("method"), call.opt("args"));
            }
        } catch (Exception e) {
            print("input error: " + e);
        }
        settle();
    }

    /** Sends a method call on the app channel; its reply is printed when it comes. */
    public void call(final String method, Object args) {
        ByteBuffer message = MethodCodecs.DEFAULT.encodeMethodCall(new CallRecord(method, args));
        activity.messenger.deliver("zallator/app", message, new MessageReply() {
            @Override
            public void reply(ByteBuffer reply) {
                if (reply == null) {
                    print(method + " -> notImplemented");
                    return;
                }
                try {
                    print(method + " -> success " + ZallatorBridge.ZERO.decodeEnvelope(reply));
                } catch (PlatformException e) {
                    print(method + " -> error " + e.code + ": " + e.getMessage());
                }
            }
        });
    }

    private void system(String[] words) throws Exception {
        switch (words[0]) {
            case "result": {
                int code = Integer.parseInt(words[1]);
                boolean ok = words[2].equals("ok");
                Intent data = null;
                if (words.length > 3) {
                    data = new Intent().setData(Uri.fromFile(new File(words[3]).getAbsoluteFile()));
                }
                if (code == 125) {
                    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(ok);
                }
                activity.onActivityResult(code, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
                break;
            }
            case "revoke":
                service.get().onRevoke();
                break;
            case "ui":
                activity.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(Integer.parseInt(words[1]));
                break;
            case "key":
                keyHandled = words.length > 2 && words[2].equals("handled");
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, Integer.parseInt(words[1])));
                break;
            case "dns": {
                ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
                Network network = connectivity.getActiveNetwork();
                NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
                shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
                shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
                LinkProperties properties = new LinkProperties();
                properties.setInterfaceName("wlan0");
                for (int i = 1; i < words.length; i++) {
                    properties.addDnsServer(InetAddress.getByName(words[i]));
                }
                shadowOf(connectivity).setLinkProperties(network, properties);
                print("system: active network DNS " + properties.getDnsServers());
                break;
            }
            case "signer": {
                // The installed app's signing certificate (DER or PEM file), as the device would have it.
                PackageInfo mine = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
                mine.signingInfo = new SigningInfo();
                shadowOf(mine.signingInfo).setSignatures(new Signature[] {new Signature(certificate(words[1]).getEncoded())});
                print("system: app signer " + words[1]);
                break;
            }
            case "trust": {
                // HTTPS connections trust only this certificate (DER or PEM file); host names are checked as usual.
                KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
                trusted.load(null, null);
                trusted.setCertificateEntry("run", certificate(words[1]));
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(trusted);
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(null, factory.getTrustManagers(), null);
                HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
                print("system: HTTPS trusts " + words[1]);
                break;
            }
            default:
                print("input error: unknown system action " + words[0]);
        }
    }

    private static Certificate certificate(String path) throws Exception {
        try (InputStream in = new FileInputStream(path)) {
            return CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /** What the app sends to the Dart side; key events are answered as handled or not. */
    @Override
    public void onMessage(String channel, ByteBuffer message, MessageReply reply) {
        print("dart <- " + channel + " " + Utf8Codec.decode(message));
        if (reply != null && channel.equals("flutter/keyevent")) {
            reply.reply(Utf8Codec.encode("{\"handled\":" + keyHandled + "}"));
        }
    }

    /** Runs what is pending until the main looper, the executors and the system are all quiet. */
    public void settle() {
        for (int quiet = 0; quiet < 3; ) {
            boolean busy = false;
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            busy |= systemActions();
            busy |= busy(AppState.VPN_EXECUTOR) | busy(AppState.COMMAND_EXECUTOR) | busy(AppState.IO_EXECUTOR);
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(busy ? 5 : 20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static boolean busy(ThreadPoolExecutor executor) {
        return executor.getActiveCount() > 0 || !executor.getQueue().isEmpty();
    }

    /** Prints and carries out what the app asked of the system since the last look. */
    private boolean systemActions() {
        boolean acted = false;
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            print("system: activity for result " + started.requestCode + " " + started.intent
                    + (started.intent.getData() != null ? " " + started.intent.getData() : ""));
            acted = true;
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(ZallatorVpnService.class, intent).create();
                print("system: service created");
            }
            print("system: service start " + intent.getAction());
            service.withIntent(intent).startCommand(0, ++startId);
            acted = true;
        }
        boolean stopRequested = false;
        while (shadowOf(app).getNextStoppedService() != null) {
            print("system: stopService");
            stopRequested = true;
        }
        if (service != null) {
            ShadowService shadow = shadowOf(service.get());
            if (shadow.getLastForegroundNotification() != notification && !shadow.isForegroundStopped()) {
                notification = shadow.getLastForegroundNotification();
                print("system: foreground notification " + notification.extras.getString(Notification.EXTRA_TITLE)
                        + ": " + notification.extras.getString(Notification.EXTRA_TEXT));
            }
            if (stopRequested || shadow.isStoppedBySelf() || shadow.getStopSelfId() == startId) {
                service.destroy();
                service = null;
                notification = null;
                print("system: service destroyed");
                acted = true;
            }
        }
        List<ShadowLog.LogItem> keyLog = ShadowLog.getLogsForTag("KeyEventChannel");
        for (; keyLogs < keyLog.size(); keyLogs++) {
            print("key event " + keyLog.get(keyLogs).msg);
        }
        return acted;
    }
}
