/*
 * Android VPN service that keeps the connection in the foreground. onStartCommand accepts only the
 * START_VPN action, posts an ongoing notification and passes the requested index to a VpnTask on
 * the VPN executor. State is shared through AppState: the service registers itself there on
 * creation. Revocation and destruction cancel the shared Client under the AppState.shared lock and
 * set the stopping flag, which refuses later starts. Helpers close the tunnel descriptor once,
 * wait for the default network to move off a given one, and pick a DNS server from validated
 * non-VPN networks.
 */
package local.zallator.zallator_preview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.system.Os;

import app.zallator.androidcore.Client;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unnamed.ActivityCommand;
import unnamed.AppState;
import unnamed.EmptyLists;
import unnamed.ErrorReporter;
import unnamed.ForegroundCompat;
import unnamed.NetworkSwitchCallback;
import unnamed.CommonUtils;
import unnamed.ResultCallback;
import unnamed.ClosedCause;
import unnamed.StringUtils;
import unnamed.ZallatorBridge;
import unnamed.VpnTask;

public final class ZallatorVpnService extends VpnService {
    /**
     * Shared with MainActivity, which starts the VPN through it; this service reports its start
     * failures to it with reportVpnError.
     */
    public static final ZallatorBridge vpnStarter = new ZallatorBridge(27);
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * closeTunnel swaps it to null under the instance lock, so a descriptor is closed at most
     * once.
     */
    public ParcelFileDescriptor tunnelDescriptor;
    /**
     * Volatile so the write is seen by other threads without a lock. Nothing here resets it once
     * it is true, so every later start is refused.
     */
    public volatile boolean stopping;
    public static ResultCallback statusCallback;

    @Override
    public final void onCreate() {
        super.onCreate();
        // Publishes this instance; onDestroy clears it only while it still points here.
        AppState.service = this;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        // A null intent leaves the action null, which fails the check below.
        if (intent != null) {
            action = intent.getAction();
        }
        // Any other action, or a start after stopping was set, is reported as a cancelled
        // connection. stopSelf(startId) stops the service only if no newer start has arrived.
        if (!CommonUtils.areEqual(action, "local.zallator.zallator_preview.START_VPN")
                || stopping) {
            vpnStarter.reportVpnError("Подключение отменено");
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        try {
            Notification notification = buildNotification();
            // API 34 added foreground-service types, so from that level the start goes through
            // ForegroundCompat; older versions use startForeground with notification id 1.
            if (Build.VERSION.SDK_INT >= 34) {
                ForegroundCompat.startForeground(this, notification);
            } else {
                startForeground(1, notification);
            }
        } catch (RuntimeException e) {
            String message = e.getMessage();
            if (message == null) {
                message = "Не удалось запустить системный VPN";
            }
            vpnStarter.reportVpnError(message);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // intent cannot be null here, because a null intent already failed the action check. The
        // index is -1 when the extra is missing.
        int index = intent.getIntExtra("index", -1);
        AppState.VPN_EXECUTOR.execute(new VpnTask(this, index, 1));
        // With NOT_STICKY the system does not recreate the service by itself after the process is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public final void onRevoke() {
        // Set first, so a start command that arrives during the cancellation is refused.
        stopping = true;
        // Cancelled under AppState.shared so that AppState.client cannot be swapped mid-cancel.
        synchronized (AppState.shared) {
            Client client = AppState.client;
            if (client != null) {
                client.cancel();
            }
        }
        // Follow-up work is queued on the VPN executor instead of being done in this callback.
        AppState.VPN_EXECUTOR.execute(new ErrorReporter(4, this, null));
    }

    @Override
    public final void onDestroy() {
        stopping = true;
        synchronized (AppState.shared) {
            Client client = AppState.client;
            if (client != null) {
                client.cancel();
            }
        }
        closeTunnel();
        // The identity check stops an old instance being destroyed from clearing a newer service
        // already registered in AppState.
        if (AppState.service == this) {
            AppState.service = null;
        }
        // Reported on every destroy, whatever the cause.
        vpnStarter.reportVpnError("Подключение отменено");
        AppState.VPN_EXECUTOR.execute(new ActivityCommand(6, this));
        super.onDestroy();
    }

    /**
     * Blocks until the active network is no longer previousNetwork, for at most 60 seconds, and
     * throws IllegalStateException if it is still the same after that. Returns at once when
     * previousNetwork is null or no longer active. The blocking wait means it is not meant for the
     * main thread. An interrupt propagates as InterruptedException.
     */
    public static void waitForNetworkChange(
            ConnectivityManager connectivityManager,
            Network previousNetwork) throws InterruptedException {
        if (previousNetwork == null
                || !CommonUtils.areEqual(connectivityManager.getActiveNetwork(), previousNetwork)) {
            return;
        }
        CountDownLatch changed = new CountDownLatch(1);
        final NetworkSwitchCallback callback =
                new NetworkSwitchCallback(previousNetwork, changed);
        connectivityManager.registerDefaultNetworkCallback(callback);
        try {
            // Checked again after registering, so a switch between the first check and the
            // registration is not missed by waiting for a callback that already fired.
            if (CommonUtils.areEqual(connectivityManager.getActiveNetwork(), previousNetwork)) {
                boolean switched = changed.await(60L, TimeUnit.SECONDS);
                // A timeout alone does not fail: if the network changed without the latch being
                // counted down, this last check still lets the call return.
                if (!switched
                        && CommonUtils.areEqual(connectivityManager.getActiveNetwork(),
                            previousNetwork)) {
                    throw new IllegalStateException(
                            "Android ещё переключает сеть после отключения VPN");
                }
            }
        } finally {
            // Unregistered in finally, so the callback is released on timeout, on interrupt and on
            // exception.
            connectivityManager.unregisterNetworkCallback(callback);
        }
    }

    /**
     * Synchronized, and the field is cleared before close, so repeated or concurrent calls close
     * the descriptor at most once. Close errors are ignored because the descriptor is dropped
     * either way.
     */
    public final synchronized void closeTunnel() {
        ParcelFileDescriptor descriptor = tunnelDescriptor;
        tunnelDescriptor = null;
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Returns the first usable DNS server as a string. The active network is tried first, then the
     * rest of getAllNetworks in order, and a network counts only if it is validated and not a VPN.
     * Within a network any IPv4 server wins; otherwise the first IPv6 server that can be used,
     * with a zone added only when it is link-local. If nothing qualifies, the method ends at the
     * empty string at the bottom.
     */
    public final String pickDnsServer() {
        ConnectivityManager connectivityManager =
                getSystemService(ConnectivityManager.class);
        Network active = connectivityManager.getActiveNetwork();
        final Collection activeNetworks;
        if (active == null) {
            activeNetworks = EmptyLists.INSTANCE;
        } else {
            activeNetworks = Collections.singletonList(active);
        }
        Network[] allNetworks = connectivityManager.getAllNetworks();
        ArrayList<Network> source = new ArrayList<>(
                activeNetworks.size() + allNetworks.length);
        source.addAll(activeNetworks);
        source.addAll(Arrays.asList(allNetworks));
        // The LinkedHashSet drops the second copy of the active network and keeps it first; for
        // example, active B with all networks [A, B] gives [B, A].
        Collection<Network> uniqueNetworks = new LinkedHashSet<Network>(source);
        int count = uniqueNetworks.size();
        Collection<?> uniqueList;
        // The switch only picks a collection type; every branch holds the same networks in the
        // same order.
        switch (count) {
            case 0:
                uniqueList = EmptyLists.INSTANCE;
                break;
            case 1:
                Object first;
                if (uniqueNetworks instanceof List) {
                    first = ((List<?>) uniqueNetworks).get(0);
                } else {
                    first = uniqueNetworks.iterator().next();
                }
                uniqueList = Collections.singletonList(first);
                break;
            default:
                uniqueList = new ArrayList<>(uniqueNetworks);
                break;
        }
        for (Object object : uniqueList) {
            Network network = (Network) object;
            NetworkCapabilities capabilities =
                    connectivityManager.getNetworkCapabilities(network);
            // Skips networks whose internet access is not validated and all VPN networks, this
            // service's own tunnel among them.
            if (capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                LinkProperties linkProperties =
                        connectivityManager.getLinkProperties(network);
                if (linkProperties == null) {
                    continue;
                }
                List<InetAddress> dnsServers = linkProperties.getDnsServers();
                String interfaceName = linkProperties.getInterfaceName();
                List<InetAddress> usableDnsServers = new ArrayList<>();
                // Wildcard, loopback and multicast addresses are dropped, since none of them can
                // act as an upstream resolver.
                for (InetAddress server : dnsServers) {
                    if (!server.isAnyLocalAddress()
                            && !server.isLoopbackAddress()
                            && !server.isMulticastAddress()) {
                        usableDnsServers.add(server);
                    }
                }
                InetAddress ipv4Address = null;
                Iterator<InetAddress> dnsIterator = usableDnsServers.iterator();
                // The first IPv4 server in list order wins over every IPv6 server on the same
                // network.
                while (dnsIterator.hasNext()) {
                    InetAddress candidate = dnsIterator.next();
                    if (!(candidate instanceof Inet4Address)) {
                        continue;
                    }
                    ipv4Address = candidate;
                    break;
                }
                if (ipv4Address != null) {
                    String ipv4 = ipv4Address.getHostAddress();
                    if (ipv4 != null) {
                        return ipv4;
                    }
                }
                List<Inet6Address> ipv6Addresses = new ArrayList<>();
                for (InetAddress server : usableDnsServers) {
                    if (server instanceof Inet6Address) {
                        ipv6Addresses.add((Inet6Address) server);
                    }
                }
                for (Inet6Address ipv6Address : ipv6Addresses) {
                    int scopeId;
                    String baseAddress = ipv6Address.getHostAddress();
                    if (baseAddress == null) {
                        continue;
                    }
                    // Strips any zone suffix that getHostAddress appends, so that one form of the
                    // zone can be added back below; for example, fe80::1%wlan0 becomes fe80::1.
                    int percent = baseAddress.indexOf('%', 0);
                    if (percent != -1) {
                        baseAddress = baseAddress.substring(0, percent);
                    }
                    // Only link-local addresses need a zone index
                    if (!ipv6Address.isLinkLocalAddress()) {
                        return baseAddress;
                    }
                    String result;
                    scopeId = ipv6Address.getScopeId();
                    // A scope id of 0 means none is set, so it becomes null and is looked up from
                    // the link's interface name.
                    Integer realScopeId = scopeId > 0 ? scopeId : null;
                    if (realScopeId == null
                            && interfaceName != null
                            && !StringUtils.isBlank(interfaceName)) {
                        // From API 26 the index comes from if_nametoindex, which gives 0 for an
                        // unknown name. Older versions use NetworkInterface, and a failure there
                        // is wrapped in ClosedCause and then treated as no index.
                        if (Build.VERSION.SDK_INT >= 26) {
                            int parsedScope = Os.if_nametoindex(interfaceName);
                            realScopeId = parsedScope;
                        } else {
                            Object zoneIndex;
                            try {
                                NetworkInterface networkInterface =
                                        NetworkInterface.getByName(interfaceName);
                                zoneIndex =
                                        networkInterface != null
                                                ? networkInterface.getIndex()
                                                : null;
                            } catch (Throwable throwable) {
                                zoneIndex = new ClosedCause(throwable);
                            }
                            if (zoneIndex instanceof ClosedCause) {
                                zoneIndex = null;
                            }
                            realScopeId = (Integer) zoneIndex;
                        }
                        // A zero or missing index leaves no usable zone. For example, fe80::1 on
                        // an interface with index 3 becomes fe80::1%3.
                        if (realScopeId == null || realScopeId <= 0) {
                            realScopeId = null;
                        }
                    }
                    if (realScopeId == null) {
                        result = null;
                    } else {
                        result = new StringBuilder(baseAddress).append("%")
                                .append(realScopeId.intValue()).toString();
                    }
                    // A link-local server with no zone it can use is skipped, and the next IPv6
                    // server is tried.
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return "";
    }

    /**
     * Builds the ongoing notification the service shows in the foreground; tapping it opens
     * MainActivity. From API 31 a PendingIntent must state its mutability, hence FLAG_IMMUTABLE.
     */
    public final Notification buildNotification() {
        Intent openApp = new Intent(this, MainActivity.class);
        PendingIntent contentIntent =
            PendingIntent.getActivity(this, 0, openApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager =
                    getSystemService(NotificationManager.class);
            // From API 26 notifications need a channel. Creating a channel with the same id again
            // only updates it, so this can run on every build.
            manager.createNotificationChannel(
                    new NotificationChannel(
                            "zallator.vpn",
                            "Подключение Тумана",
                            NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "zallator.vpn");
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("Туман")
                .setContentText("Управление VPN-подключением")
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }
}
