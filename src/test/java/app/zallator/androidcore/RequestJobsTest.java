/*
 * Exercises request routing end to end. Each test writes a JSON request message into an AppHost
 * and reads the last output line, which holds the outcome as "request -> success" or "request ->
 * error" followed by a payload. Some routes are answered before the core (app info, autoconnect,
 * status additions, support reports, sign-in). Others pass to a Robolectric-shadowed Client, whose
 * state is read back through ShadowClient. The events log in the activity's files directory is
 * checked for the event names each route writes.
 */
package app.zallator.androidcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import unnamed.AppState;
import unnamed.console.AppHost;

/** The request jobs, from the app channel through ChannelHandler and ApiRequestTask to the core. */
@RunWith(RobolectricTestRunner.class)
public class RequestJobsTest {
    private AppHost host;

    @Before
    public void start() {
        // A fresh host per test, so output lines and state start empty for each case.
        host = new AppHost(null);
    }

    /**
     * Builds the channel message by string concatenation: method and target go in as JSON strings,
     * and a non-null body is spliced in as raw JSON, so callers must pass valid JSON for it.
     */
    private String request(String method, String target, String body) {
        host.handle("{\"method\":\"request\",\"args\":{\"method\":\"" + method + "\",\"target\":\"" + target + "\""
                + (body == null ? "" : ",\"body\":" + body) + "}}");
        // The reply is taken as the newest output line, so handle must have logged its answer by
        // the time it returns.
        return host.lines.get(host.lines.size() - 1);
    }

    private String events() throws Exception {
        File log = new File(host.activity.getFilesDir(), "zallator-events.log");
        // A log that was never written counts as empty.
        return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
    }

    @Test
    public void appInfoCarriesVersionAndBuild() {
        assertEquals("request -> success {\"version\":\"1.0.0\",\"build\":1}", request("GET", "/app/info", null));
    }

    @Test
    public void statusAddsAutoconnectAndCountersAndAutoconnectIsKept() throws Exception {
        assertEquals("request -> success {}", request("POST", "/autoconnect?on=1", null));
        // The reply prefix is stripped so the rest parses as the status object.
        JSONObject status = new JSONObject(request("GET", "/status", null).substring("request -> success ".length()));
        assertTrue(status.getBoolean("autoconnect"));
        assertFalse(status.getBoolean("running"));
        // No tunnel has run, so the received count starts at zero.
        assertEquals(0, status.getLong("rx"));
        assertTrue(status.has("tx"));
        // Turning autoconnect off checks that the stored value follows each change, not only the
        // first.
        request("POST", "/autoconnect?on=0", null);
        assertTrue(request("GET", "/status", null).contains("\"autoconnect\":false"));
        // Only the exact forms are answered here; any other reaches the core, which knows no such route.
        assertEquals("request -> error api: unknown route: POST /autoconnect?on=2", request("POST", "/autoconnect?on=2", null));
    }

    @Test
    public void supportReportIsWhatTheCoreReceives() throws Exception {
        // The reply echoes request_id, and the unknown extra field is dropped before the core
        // receives the report.
        assertEquals("request -> success {\"request_id\":\"r1\"}", request("POST", "/support/send",
                "{\"request_id\":\"r1\",\"device_id\":\"d1\",\"message\":\"help\",\"diagnostics\":true,\"extra\":1}"));
        // A report with only a message is still accepted.
        request("POST", "/support/send", "{\"message\":\"plain\"}");
        // Diagnostics without a message are rejected.
        assertTrue(request("POST", "/support/send", "{\"diagnostics\":true}").startsWith("request -> error api: "));
        // The shadow keeps one fake core per refnum, and lastRefnum is the one the app used.
        JSONObject full = ShadowClient.cores.get(ShadowClient.lastRefnum).supportRequests.get(0);
        assertEquals("help", full.getString("message"));
        // With diagnostics requested, the report gains version, build, platform and app state; the
        // plain report at index 1 gets none of these.
        assertEquals("1.0.0", full.getString("version"));
        assertEquals("1", full.getString("build"));
        assertEquals("Android", full.getString("platform"));
        assertEquals("выключен", full.getString("state"));
        assertFalse(full.has("extra"));
        JSONObject plain = ShadowClient.cores.get(ShadowClient.lastRefnum).supportRequests.get(1);
        assertFalse(plain.has("version"));
        // Each log line is digits, a tab and an event name: two sends succeeded and the third
        // failed, in that order.
        assertTrue(events().matches("\\d+\tSUPPORT_SENT\n\\d+\tSUPPORT_SENT\n\\d+\tSUPPORT_FAILED\n"));
    }

    @Test
    public void signInIsSavedEncryptedAndHandedBackToTheNextClient() throws Exception {
        // A code made only of spaces counts as missing.
        assertEquals("request -> error api: code is required", request("POST", "/account/auth/verify", "{\"code\":\" \"}"));
        String reply = request("POST", "/account/auth/verify", "{\"code\":\"123456\"}");
        String account = new JSONObject(reply.substring("request -> success ".length())).getString("account");
        byte[] saved = Files.readAllBytes(new File(host.activity.getFilesDir(), "core-state.bin").toPath());
        // Decoding as ISO-8859-1 maps every byte to a character, so a plain-text account id would
        // show up; its absence shows the saved state does not hold the raw text.
        assertFalse(new String(saved, "ISO-8859-1").contains(account));
        // Clearing the shared client makes the next request build a new one, which must load the
        // sign-in from the saved file.
        AppState.client = null;
        assertTrue(request("GET", "/status", null).contains("\"account\":\"" + account + "\""));
        assertEquals("request -> success {}", request("POST", "/account/logout", null));
        assertTrue(request("GET", "/status", null).contains("\"account\":null"));
        // The blank code logged a failure, the real code a success, then logout a sign-out.
        assertTrue(events().matches("\\d+\tACCOUNT_SIGN_IN_FAILED\n\\d+\tACCOUNT_SIGN_IN_OK\n\\d+\tACCOUNT_SIGN_OUT\n"));
    }

    @Test
    public void otherRoutesGoToTheCore() {
        assertEquals("request -> success {}", request("POST", "/account/preferred", "{\"index\":2}"));
        // The preferred index reaches the core as the number sent.
        assertEquals(2, ShadowClient.cores.get(ShadowClient.lastRefnum).preferred);
        assertEquals("request -> error api: unknown route: GET /nope", request("GET", "/nope", null));
    }

    @Test
    public void eventLogIsClearedAndCutAt96KiB() throws Exception {
        // Clearing first makes the cut check start from no log.
        assertEquals("request -> success {}", request("POST", "/clear-logs", null));
        File log = new File(host.activity.getFilesDir(), "zallator-events.log");
        // 98304 bytes is exactly 96 KiB of zeros, the limit the test name gives.
        Files.write(log.toPath(), new byte[98304]);
        request("POST", "/support/send", "{}");
        // After one more event, the log holds only that line, so at the limit the old content is
        // dropped rather than appended to; an empty body fails as a support send.
        assertTrue(events().matches("\\d+\tSUPPORT_FAILED\n"));
        assertEquals("request -> success {}", request("POST", "/clear-logs", null));
        // Clearing deletes the file rather than emptying it.
        assertFalse(log.exists());
    }

    /** A core whose status is not JSON. */
    @Implements(Client.class)
    public static class BrokenStatus extends ShadowClient {
        @Override
        @Implementation
        protected String request(String method, String path, String body) {
            return "not json";
        }
    }

    @Test
    @Config(shadows = BrokenStatus.class)
    public void statusThatIsNotJsonIsAnError() {
        // The parse failure comes back as an api error rather than a crash.
        assertTrue(request("GET", "/status", null).startsWith("request -> error api: "));
    }
}
