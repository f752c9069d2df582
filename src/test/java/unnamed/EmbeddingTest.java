/*
 * Covers the message layer between Android and Dart. It tests the JSON method codec's calls,
 * envelopes and invalid-input errors, and MethodDispatcher routing through EngineMessenger in both
 * directions. It also covers how AppHost handles deferred components, key events and system UI
 * changes. Finally it checks ZallatorBridge's profile-installer logging and its lookup of native
 * libraries inside base and split APK zip files. Results from outgoing calls are recorded as
 * strings in answers so whole sequences can be compared.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import unnamed.console.AppHost;

/** The embedding's codecs and channels, and the bridge's diagnostics and native-library lookup. */
@RunWith(RobolectricTestRunner.class)
public class EmbeddingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * ZallatorBridge.ONE serves as the JSON method codec in every case here.
     */
    private final ZallatorBridge json = ZallatorBridge.ONE;
    private final List<String> answers = new ArrayList<>();

    /**
     * Records each callback as one line with code, message and details.
     */
    private ResultCallback recorder() {
        return new ResultCallback() {
            public void success(Object result) {
                answers.add("success " + result);
            }

            public void error(String code, String message, Object details) {
                answers.add("error " + code + " " + message + " " + details);
            }

            public void notImplemented() {
                answers.add("notImplemented");
            }
        };
    }

    /**
     * Passes only if decode throws IllegalArgumentException with a message starting with the given
     * prefix; any other exception propagates and fails the test.
     */
    private static void assertInvalid(Runnable decode, String message) {
        try {
            decode.run();
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    @Test
    public void jsonCodecCallsEnvelopesAndInvalidInput() throws Exception {
        // Encoding and then decoding a call keeps the method name and the argument map.
        CallRecord call = json.decodeMethodCall(json.encodeMethodCall(new CallRecord("m", Map.of("a", 1))));
        assertEquals("m", call.method);
        assertEquals(1, call.argument("a"));
        assertEquals("x", json.decodeEnvelope(json.encodeSuccessEnvelope("x")));
        // A null success value survives the envelope.
        assertNull(json.decodeEnvelope(json.encodeSuccessEnvelope(null)));
        // Error envelopes, first without details and then with them.
        ByteBuffer[] errors = {json.encodeErrorEnvelope("c", "m"), json.encodeErrorEnvelopeWithDetails("c", "m", List.of(2))};
        for (int i = 0; i < errors.length; i++) {
            try {
                json.decodeEnvelope(errors[i]);
                fail();
            } catch (PlatformException e) {
                // decodeEnvelope throws PlatformException for errors; details are null when none
                // were given and [2] otherwise.
                assertEquals("c m " + (i == 0 ? null : "[2]"), e.code + " " + e.getMessage() + " " + e.details);
            }
        }
        // encodeResult writes the value as bare JSON, here a quoted string.
        assertEquals("\"q\"", Utf8Codec.decode(json.encodeResult("q")));
        assertEquals(true, ((JSONObject) json.decodeMessage(Utf8Codec.encode("{\"h\":true}"))).get("h"));
        // Trailing text after a complete value makes the input invalid.
        assertInvalid(() -> json.decodeMessage(Utf8Codec.encode("{} x")), "Invalid JSON");
        // A call object without a method string is reported as invalid JSON, not as an invalid
        // method call.
        assertInvalid(() -> json.decodeMethodCall(Utf8Codec.encode("{\"args\":1}")), "Invalid JSON");
        // Valid JSON that is not an object is an invalid method call.
        assertInvalid(() -> json.decodeMethodCall(Utf8Codec.encode("[1]")), "Invalid method call");
        // A two-element array is not a valid envelope.
        assertInvalid(() -> json.decodeEnvelope(Utf8Codec.encode("[1,2]")), "Invalid envelope");
        // The standard codec hands handlers plain Java values.
        CallRecord standard = MethodCodecs.DEFAULT.decodeMethodCall(Utf8Codec.encode("{\"method\":\"m\",\"args\":{\"b\":{\"n\":[1]}}}"));
        assertEquals(Map.of("n", List.of(1)), standard.argument("b"));
    }

    @Test
    public void methodChannelAnswersCallsAndSendsThem() {
        EngineMessenger bus = new EngineMessenger();
        // A channel named c on the messenger, using the JSON codec and a handler that answers by
        // method name.
        MethodDispatcher channel = new MethodDispatcher(bus, "c", json, null);
        channel.setCallHandler((call, result) -> {
            if (call.method.equals("ok")) {
                result.success(call.argument("v"));
            } else if (call.method.equals("bad")) {
                result.error("E", "no", 3);
            } else {
                result.notImplemented();
            }
        });
        List<String> replies = new ArrayList<>();
        for (String method : Arrays.asList("ok", "bad", "other")) {
            // Each incoming call is delivered as if from Dart, and the reply is decoded or
            // recorded as null.
            bus.deliver("c", json.encodeMethodCall(new CallRecord(method, Map.of("v", 5))),
                    reply -> replies.add(reply == null ? "null" : Utf8Codec.decode(reply)));
        }
        // Success becomes a one-element array, an error a three-element array of code, message and
        // details, and not implemented a null reply.
        assertEquals(Arrays.asList("[5]", "[\"E\",\"no\",3]", "null"), replies);
        List<String> sent = new ArrayList<>();
        String[] dartReplies = {"[7]", "[\"E\",\"no\",null]", null};
        // Outgoing messages go to this lambda, which answers each call in turn from dartReplies.
        bus.dart = (name, message, reply) -> {
            sent.add(name + " " + Utf8Codec.decode(message));
            String answer = dartReplies[sent.size() - 1];
            reply.reply(answer == null ? null : Utf8Codec.encode(answer));
        };
        for (int i = 0; i < 3; i++) {
            channel.invokeMethod("up", List.of(i), recorder());
        }
        // An outgoing call is encoded with its method and args.
        assertEquals("c {\"method\":\"up\",\"args\":[0]}", sent.get(0));
        // The three replies decode to success 7, an error with null details and notImplemented.
        assertEquals(Arrays.asList("success 7", "error E no null", "notImplemented"), answers);
    }

    @Test
    public void hostRegistrationsDeferredComponentsKeysAndSystemUi() {
        AppHost host = new AppHost(null);
        // A deferred component install request gets no reply at all.
        host.activity.messenger.deliver("flutter/deferredcomponent",
                json.encodeMethodCall(new CallRecord("installDeferredComponent", null)), reply -> answers.add("answered"));
        assertEquals(List.of(), answers);
        // A key the app handles reports true, and another key reports false.
        host.handle("!key 29 handled");
        host.handle("!key 30");
        // Flag value 0 reaches Dart as systemUIChange true, and 4 as false.
        host.handle("!ui 0");
        host.handle("!ui 4");
        assertTrue(host.lines.contains("key event handled: true"));
        assertTrue(host.lines.contains("key event handled: false"));
        assertTrue(host.lines.contains("dart <- flutter/platform {\"method\":\"SystemChrome.systemUIChange\",\"args\":[true]}"));
        assertEquals("dart <- flutter/platform {\"method\":\"SystemChrome.systemUIChange\",\"args\":[false]}",
                host.lines.get(host.lines.size() - 1));
    }

    @Test
    public void profileInstallerDiagnosticsAreLogged() {
        ShadowLog.clear();
        // Bridges built with 0 log the compressed profile, result 1 and result 7, while bridges
        // built with 22 log nothing, so there are three items in total.
        new ZallatorBridge(0).onCompressedProfile();
        new ZallatorBridge(0).logResultCode(1, null);
        new ZallatorBridge(0).logResultCode(7, new RuntimeException("io"));
        new ZallatorBridge(22).logResultCode(1, null);
        new ZallatorBridge(22).onCompressedProfile();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ProfileInstaller");
        assertEquals(3, logs.size());
        assertEquals("DIAGNOSTIC_PROFILE_IS_COMPRESSED", logs.get(0).msg);
        assertEquals("RESULT_INSTALL_SUCCESS", logs.get(1).msg);
        // Result 7 with an exception is logged as an error carrying that throwable.
        assertEquals(Log.ERROR, logs.get(2).type);
        assertEquals("io", logs.get(2).throwable.getMessage());
    }

    /**
     * Writes a zip holding empty named entries, which is enough for entry lookups.
     */
    private String apk(String name, String... entries) throws Exception {
        File file = folder.newFile(name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.closeEntry();
            }
        }
        return file.getPath();
    }

    @Test
    public void nativeLibrariesAreFoundInBaseAndSplits() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationInfo info = context.getApplicationInfo();
        info.sourceDir = apk("base.apk", "lib/x86/libgojni.so");
        info.splitSourceDirs = new String[] {apk("split1.apk", "lib/arm64-v8a/libgojni.so"), apk("split2.apk")};
        // The base plus two splits give three paths.
        assertEquals(3, ZallatorBridge.getApkPaths(context).length);
        // The base holds only x86 and split1 only arm64-v8a. The base x86 entry is returned even
        // though arm64-v8a comes first in the list, so APK order outranks ABI order.
        CallRecord hit = ZallatorBridge.findLibraryEntry(context, new String[] {"arm64-v8a", "x86"}, "libgojni.so",
                new CallRecord("find", null));
        assertEquals(info.sourceDir, ((ZipFile) hit.method).getName());
        assertEquals("lib/x86/libgojni.so", ((ZipEntry) hit.args).getName());
        ((ZipFile) hit.method).close();
        // With only arm64-v8a requested, the split is searched and the library is found there.
        hit = ZallatorBridge.findLibraryEntry(context, new String[] {"arm64-v8a"}, "libgojni.so", new CallRecord("find", null));
        assertEquals(info.splitSourceDirs[0], ((ZipFile) hit.method).getName());
        ((ZipFile) hit.method).close();
        // An ABI present in no APK gives null.
        assertNull(ZallatorBridge.findLibraryEntry(context, new String[] {"mips"}, "libgojni.so", new CallRecord("find", null)));
        // findLibraryAbis lists every ABI that holds the library across all APKs.
        List<String> abis = Arrays.asList(ZallatorBridge.findLibraryAbis(context, "libgojni.so"));
        assertEquals(2, abis.size());
        assertTrue(abis.containsAll(List.of("x86", "arm64-v8a")));
    }
}
