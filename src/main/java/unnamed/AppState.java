/*
 * Shared app state: a single lazily created core Client, the running VPN service, three executors,
 * and the Platform callbacks the core invokes. clientFor must run first, because it stores the
 * application context that saveState and loadState use to find the state file. The core state is
 * stored as a 12-byte GCM IV followed by ciphertext, encrypted with an AES key kept in
 * AndroidKeyStore. openTunnel throws without a service, and protect returns false without one.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import app.zallator.androidcore.Androidcore;
import app.zallator.androidcore.Client;
import app.zallator.androidcore.Platform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import local.zallator.zallator_preview.ZallatorVpnService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's one core client and running VPN service, and the Platform the core calls back. The
 * shared instance is also the lock that guards the client.
 */
public final class AppState implements Platform {
    /**
     * The single instance; its monitor serialises client creation in clientFor and client shutdown
     * in ActivityCommand.
     */
    public static final AppState shared = new AppState();
    /** Connect and teardown, one at a time and in order. */
    public static final ThreadPoolExecutor VPN_EXECUTOR = singleThread();
    /** Updates, one at a time. */
    public static final ThreadPoolExecutor COMMAND_EXECUTOR = singleThread();
    /** Requests, log export and background posts. */
    public static final ThreadPoolExecutor IO_EXECUTOR =
            new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
    /**
     * Volatile so that callback threads see a service published by another thread; each method
     * reads it once into a local.
     */
    public static volatile ZallatorVpnService service;
    /**
     * Assigned in clientFor under the lock; volatile so readers outside the lock see the fully
     * built client.
     */
    public static volatile Client client;
    private static final String KEY_ALIAS = "zallator-state";
    private static final String STATE_FILE = "core-state.bin";
    /**
     * loadState takes the first IV_LENGTH bytes as the IV, while saveState writes cipher.getIV()
     * first, so the two lengths must agree.
     */
    private static final int IV_LENGTH = 12;
    /**
     * Application context, set by the first clientFor; until then saveState and loadState hit a
     * null context at getFilesDir.
     */
    private Context context;

    /**
     * One core thread and an unbounded queue, so tasks run strictly one after another in
     * submission order.
     */
    private static ThreadPoolExecutor singleThread() {
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    /**
     * Creates the client once, from the saved core state, and hands the same one out after that.
     */
    public Client clientFor(Context context) throws GeneralSecurityException, IOException, PackageManager.NameNotFoundException {
        synchronized (this) {
            if (client == null) {
                // The application context is kept rather than the caller's, so an Activity passed
                // in is not retained.
                this.context = context.getApplicationContext();
                String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // loadState runs only after context is set and returns an empty array on first
                // launch; if it throws, client stays null and the next call tries again.
                Client created = Androidcore.newClient(this, loadState(), new byte[0], deviceId);
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                created.setBuildInfo(info.versionName, info.versionCode);
                // Published last, after setBuildInfo, so a reader of the volatile field sees a
                // client whose build info is already set.
                client = created;
            }
            return client;
        }
    }

    /** Copies every counter into the status. */
    public JSONObject mergeStatus(JSONObject status, JSONObject counters) throws JSONException {
        // Mutates and returns status itself; a shared key takes the counter's value, e.g. status
        // {a:1} with counters {a:2,b:3} becomes {a:2,b:3}.
        for (Iterator<String> keys = counters.keys(); keys.hasNext(); ) {
            String key = keys.next();
            status.put(key, counters.get(key));
        }
        return status;
    }

    /** Builds the tunnel on the running service and hands its descriptor to the core. */
    @Override
    public int openTunnel() {
        // The volatile field is read once, so the null check and the build use the same service.
        ZallatorVpnService vpnService = service;
        if (vpnService == null) {
            throw new IllegalStateException("VPN-служба не запущена");
        }
        // Builds one interface with a single-host address, a default route covering all IPv4
        // traffic and one DNS server; establish returns null when the app is not prepared as the
        // VPN.
        ParcelFileDescriptor descriptor = vpnService.new Builder()
                .setSession("Туман")
                .addAddress("10.111.0.2", 32)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("10.111.0.1")
                .establish();
        if (descriptor == null) {
            throw new IllegalStateException("Android не создал VPN-интерфейс");
        }
        // closeTunnel runs only after establish has succeeded, so on failure the service's current
        // tunnel is left as it was.
        vpnService.closeTunnel();
        vpnService.tunnelDescriptor = descriptor;
        // The raw fd goes to the core, while the service keeps the ParcelFileDescriptor that owns
        // it.
        return descriptor.getFd();
    }

    @Override
    public boolean protect(int fd) {
        ZallatorVpnService vpnService = service;
        // Without a running service no socket can be kept out of the tunnel, and that is reported
        // as false.
        return vpnService != null && vpnService.protect(fd);
    }

    /** Encrypts the core's state with the keystore key and writes it as IV then ciphertext. */
    @Override
    public void saveState(String state) throws InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // init gets no parameters, so each save uses a fresh IV chosen by the cipher.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, stateKey());
        byte[] encrypted = cipher.doFinal(state.getBytes(TextCharsets.UTF_8));
        // The file is rewritten in full: the IV first, then the ciphertext with the 128-bit GCM
        // tag appended.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), STATE_FILE))) {
            out.write(cipher.getIV());
            out.write(encrypted);
        } catch (IOException e) {
            // I/O errors are rethrown unchecked because saveState declares no IOException.
            throw new IllegalStateException(e);
        }
    }

    /** The saved state, decrypted; empty when none was saved. */
    private byte[] loadState() throws GeneralSecurityException, IOException {
        File file = new File(context.getFilesDir(), STATE_FILE);
        // When no file exists, as on first launch, the core gets an empty state.
        if (!file.isFile()) {
            return new byte[0];
        }
        byte[] saved = Interceptors.readBytes(file);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length matches what GCM appended on encryption; an altered file makes
        // doFinal throw AEADBadTagException.
        cipher.init(Cipher.DECRYPT_MODE, stateKey(), new GCMParameterSpec(128, Arrays.copyOf(saved, IV_LENGTH)));
        // Decrypts everything after the IV; e.g. a 60-byte file gives 48 bytes of ciphertext and
        // tag, which decrypt to 32 bytes of state.
        return cipher.doFinal(saved, IV_LENGTH, saved.length - IV_LENGTH);
    }

    /** The AES key under KEY_ALIAS in AndroidKeyStore, made on first use. */
    private static SecretKey stateKey() throws KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, InvalidAlgorithmParameterException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        try {
            // AndroidKeyStore must be loaded with null before use; its checked I/O and certificate
            // errors are wrapped so they fit the declared exceptions.
            keyStore.load(null);
        } catch (IOException | CertificateException e) {
            throw new KeyStoreException(e);
        }
        // AndroidKeyStore keys take no password; a missing alias returns null and falls through to
        // generation.
        SecretKey key = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        if (key != null) {
            return key;
        }
        // The keystore stores the new key under KEY_ALIAS, so later calls find it; the key allows
        // only GCM without padding, matching the cipher strings above.
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }
}
