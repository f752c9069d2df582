/*
 * Drives the console host with text inputs: request calls that POST to /updates/open or
 * /logs/export, and '!' commands that set the expected APK signer, trust a certificate or answer a
 * pending activity result by its request code. A fixture made once with keytool, aapt and
 * apksigner gives a version-2 APK signed by apk.p12 and a TLS key in tls.p12, and each test serves
 * that APK over local HTTPS with the TLS key. The update test passes its offer through the
 * ShadowClient.UPDATES_OFFER system property. The last test calls UpdateInstaller directly and
 * breaks one offer field per case.
 */
package unnamed;

import static org.junit.Assert.*;

import app.zallator.androidcore.ShadowClient;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.console.AppHost;

/** Log export and update install through the console host, and the download checks one by one. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndExportTest {
    private static final String CALL = "{\"method\":\"request\",\"args\":{\"method\":\"POST\",\"target\":\"%s\"}}";
    private static final String OPEN = String.format(CALL, "/updates/open"), EXPORT = String.format(CALL, "/logs/export");
    private static final char[] PASS = "secret".toCharArray();
    /** Made once: apk.crt signs app.apk (version 2), tls.crt serves HTTPS for 127.0.0.1. */
    private static File dir;
    /**
     * Bytes of the signed app.apk: the server sends them, offer derives size and SHA-256 from
     * them, and downloads are compared with them.
     */
    private static byte[] apk;
    private HttpsServer server;
    private String base;
    private AppHost host;
    private File updates;

    /**
     * Runs a command in d with stderr merged into d/log and fails, with the command line as
     * message, unless it ends within 60 seconds with exit code 0; the && reads exitValue only
     * after waitFor saw the process end, since exitValue throws while it still runs.
     */
    private static void run(File d, String... command) throws Exception {
        Process p = new ProcessBuilder(command).directory(d).redirectErrorStream(true).redirectOutput(new File(d, "log")).start();
        assertTrue(String.join(" ", command), p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0);
    }

    /**
     * Builds the fixtures once per JVM: dir is static and setUp calls this only while it is null.
     */
    private static void make() throws Exception {
        File d = Files.createTempDirectory("update-test").toFile();
        d.deleteOnExit();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        for (String name : new String[] {"apk", "tls"}) {
            run(d, keytool, "-genkeypair", "-keystore", name + ".p12", "-storepass", "secret", "-alias", name,
                    "-keyalg", "RSA", "-dname", "CN=" + name, "-ext", "san=ip:127.0.0.1", "-validity", "2");
            run(d, keytool, "-exportcert", "-keystore", name + ".p12", "-storepass", "secret", "-alias", name, "-file", name + ".crt");
        }
        // Version code 2 and name 2.0.0 match offer(), and the package name is the prefix of the
        // content URI authority the tests expect.
        Files.writeString(new File(d, "AndroidManifest.xml").toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"local.zallator.zallator_preview\" android:versionCode=\"2\" android:versionName=\"2.0.0\"/>");
        run(d, "aapt", "package", "-M", "AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "unsigned.apk");
        run(d, "apksigner", "sign", "--ks", "apk.p12", "--ks-pass", "pass:secret", "--v4-signing-enabled", "false", "--out", "app.apk", "unsigned.apk");
        apk = Files.readAllBytes(new File(d, "app.apk").toPath());
        // File.deleteOnExit deletes in reverse order of registration, so these files go before the
        // directory registered above, which must be empty to be deleted.
        for (File f : d.listFiles()) f.deleteOnExit();
        dir = d;
    }

    @Before
    public void setUp() throws Exception {
        if (dir == null) make();
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(KeyStore.getInstance(new File(dir, "tls.p12"), PASS), PASS);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            // Only /app.apk exists and gets a 200 with the APK bytes; any other path gets 404,
            // where -1 as length means no body.
            boolean found = exchange.getRequestURI().getPath().equals("/app.apk");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? apk.length : -1);
            if (found) exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        base = "https://127.0.0.1:" + server.getAddress().getPort();
        host = new AppHost(null);
        updates = new File(host.activity.getCacheDir(), "updates");
        // Each test starts with apk.crt as the expected signer and tls.crt trusted, so a download
        // from base succeeds until a test changes one of them.
        send("!signer " + new File(dir, "apk.crt"));
        send("!trust " + new File(dir, "tls.crt"));
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty(ShadowClient.UPDATES_OFFER);
    }

    /** The lines the host printed for one input. */
    private String send(String line) {
        // Remembers the line count first so only lines printed by this input are joined; an input
        // that prints nothing gives an empty string.
        int from = host.lines.size();
        host.handle(line);
        return String.join("\n", host.lines.subList(from, host.lines.size()));
    }

    private JSONObject offer() throws Exception {
        // A valid offer for the served APK; tests replace single fields with put. Signum 1 keeps
        // the digest positive and %064x pads it, so a digest starting with byte 0x00 still gives
        // 64 hex digits, not 62.
        return new JSONObject().put("verified", true).put("due", true).put("version", "2.0.0").put("version_code", 2)
                .put("url", base + "/app.apk").put("size", apk.length)
                .put("sha256", String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk))));
    }

    /**
     * Turns every outcome into a string: a returned value becomes 'none: ' plus that value, so an
     * offer that is not rejected fails the equality check with a readable result.
     */
    private static String failure(UpdateInstaller installer, JSONObject offer) {
        try {
            return "none: " + installer.downloadUpdate(offer);
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Test
    public void exportWritesZipOrIsCancelled() throws Exception {
        File events = new File(host.activity.getFilesDir(), "zallator-events.log");
        // The first round writes no events, so the archived zallator.log must be empty; the second
        // writes one line and expects it back unchanged.
        for (String log : new String[] {"", "1\tUPDATE_FAILED\n"}) {
            if (!log.isEmpty()) Files.writeString(events.toPath(), log);
            // The first export asks for a CREATE_DOCUMENT result under request code 124, and a
            // second export while that is pending is refused with an 'error logs: ' line.
            assertTrue(send(EXPORT).contains("result 124 Intent { act=android.intent.action.CREATE_DOCUMENT"));
            assertTrue(send(EXPORT).contains("error logs: "));
            File file = new File(host.activity.getCacheDir(), "logs.zip");
            assertTrue(send("!result 124 ok " + file).endsWith("success {}"));
            try (ZipFile zip = new ZipFile(file)) {
                assertEquals(log, new String(zip.getInputStream(zip.getEntry("zallator.log")).readAllBytes()));
                JSONObject app = new JSONObject(new String(zip.getInputStream(zip.getEntry("app.json")).readAllBytes()));
                assertEquals(35, app.getInt("android_sdk"));
            }
        }
        send(EXPORT);
        assertTrue(send("!result 124 cancel").endsWith("error cancelled: Сохранение журналов отменено"));
    }

    @Test
    public void updateRunsThroughInstaller() throws Exception {
        assertTrue(send(OPEN).contains("result 125 Intent { act=android.settings.MANAGE_UNKNOWN_APP_SOURCES"));
        assertTrue(send(OPEN).endsWith("error updates: Обновление уже подготавливается"));
        assertTrue(send("!result 125 cancel").contains("error updates: Разрешите"));
        send(OPEN);
        assertTrue(send("!result 125 ok").endsWith("success {}")); // no offer: nothing installed
        System.setProperty(ShadowClient.UPDATES_OFFER, offer().toString());
        // With the offer set, open downloads the APK and replies with an INSTALL_PACKAGE request
        // under code 126 for a content URI of a verified-<digits>.apk file under the updates root.
        String out = send(OPEN);
        assertTrue(out, out.matches("(?s)system: activity for result 126 Intent \\{ act=android.intent.action.INSTALL_PACKAGE .* "
                + "content://local\\.zallator\\.zallator_preview\\.updates/updates/verified-\\d+\\.apk"));
        assertArrayEquals(apk, Files.readAllBytes(updates.listFiles()[0].toPath()));
        assertTrue(send(OPEN).endsWith("error updates: Обновление уже подготавливается"));
        // A confirmed and a cancelled install both remove the downloaded file, as the two
        // empty-directory checks show.
        assertTrue(send("!result 126 ok").endsWith("success {}"));
        assertEquals(0, updates.list().length);
        assertTrue(send(OPEN).contains("result 126 Intent"));
        assertTrue(send("!result 126 cancel").endsWith("error cancelled: Установка отменена"));
        assertEquals(0, updates.list().length);
        send("!signer " + new File(dir, "tls.crt"));
        assertTrue(send(OPEN).endsWith("error updates: Подпись пакета обновления не совпадает"));
        assertEquals(0, updates.list().length);
        String log = Files.readString(new File(host.activity.getFilesDir(), "zallator-events.log").toPath());
        // split with limit -1 keeps trailing empty strings, so the piece count minus one counts
        // every occurrence, even one at the very end of the log.
        assertEquals(2, log.split("UPDATE_FAILED", -1).length - 1); // permission refused, other signer
    }

    @Test
    public void downloadChecksAndInstallIntentRoots() throws Exception {
        UpdateInstaller installer = new UpdateInstaller(host.activity.getApplication());
        String pkg = "Пакет не соответствует предложенному обновлению";
        // Each case breaks one field of a valid offer: a plain http URL, a non-hex hash, a size
        // off by one, a well-formed hash that does not match, a version code or name other than
        // the manifest's 2 and 2.0.0, and a path the server answers with 404.
        Object[][] cases = {
            {offer().put("url", "http://127.0.0.1/app.apk"), "Некорректная ссылка на обновление"},
            {offer().put("sha256", "xyz"), "Некорректные данные обновления"},
            {offer().put("size", apk.length + 1), "Размер обновления не совпадает"},
            {offer().put("sha256", String.format("%064d", 0)), "Контрольная сумма обновления не совпадает"},
            {offer().put("version_code", 3), pkg},
            {offer().put("version", "2.0.1"), pkg},
            {offer().put("url", base + "/missing.apk"), "Сервер не отдал обновление"},
        };
        for (Object[] c : cases) assertEquals(c[1], failure(installer, (JSONObject) c[0]));
        send("!signer " + new File(dir, "tls.crt"));
        assertEquals("Подпись пакета обновления не совпадает", failure(installer, offer())); // other signer
        assertEquals(0, updates.list().length);
        send("!signer " + new File(dir, "apk.crt"));
        assertNull(installer.downloadUpdate(offer().put("version_code", 1))); // the installed version
        File file = installer.downloadUpdate(offer());
        assertEquals("content://local.zallator.zallator_preview.updates/updates/" + file.getName(),
                installer.createInstallIntent(file).getData().toString());
        // A sibling directory whose name merely starts with updates is not under the root, so no
        // intent is made.
        assertNull(installer.createInstallIntent(new File(updates.getParentFile(), "updatesX/a.apk")));
    }
}
