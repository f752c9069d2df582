/*
 * Brings together a JSON method and envelope codec, a method-call handler, profile-installer
 * logging and several app helpers in one class, where each instance's int code picks the variant.
 * The codecs turn calls, results and [value] or [code, message, details] envelopes into UTF-8 JSON
 * and back, and they reject text that follows the first value. Static helpers list the app's APKs
 * and search them for native libraries by ABI. An instance's monitor guards the events log, which
 * logEvent appends to and exportDiagnostics reads. It also guards
 * ZallatorVpnService.statusCallback, which startVpn sets and reportVpnError takes, so a second
 * start is refused while a callback is pending.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import local.zallator.zallator_preview.ZallatorVpnService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Each instance picks its behaviour by code. The switches in onMethodCall, onCompressedProfile
 * and logResultCode branch on it.
 */
public class ZallatorBridge implements PayloadCodec, CallHandler, EnvelopeCodec, ResultListener, ProfileInstallObserver, AccessibilityNodeListener {
    /**
     * Shared instances for codes 0 through 10.
     */
    public static final ZallatorBridge ZERO = new ZallatorBridge(0);
    public static final ZallatorBridge ONE = new ZallatorBridge(1);
    public static final ZallatorBridge TWO = new ZallatorBridge(2);
    public static final ZallatorBridge THREE = new ZallatorBridge(3);
    public static final ZallatorBridge FOUR = new ZallatorBridge(4);
    public static final ZallatorBridge FIVE = new ZallatorBridge(5);
    public static final ZallatorBridge SIX = new ZallatorBridge(6);
    public static final ZallatorBridge SEVEN = new ZallatorBridge(7);
    public static final ZallatorBridge EIGHT = new ZallatorBridge(8);
    public static final ZallatorBridge NINE = new ZallatorBridge(9);
    public static final ZallatorBridge TEN = new ZallatorBridge(10);
    public final int code;

    public ZallatorBridge(final int i) {
        this.code = i;
    }

    public ZallatorBridge(final int i, final Object owner) {
        this.code = i;
    }

    /**
     * Code-17 instance that registers a code-16 handler on the flutter/deferredcomponent channel
     * with the default method codec; per onMethodCall, calls on that channel get no reply from it.
     */
    public ZallatorBridge(final MessageBus registrar) {
        this.code = 17;
        final ZallatorBridge handler = new ZallatorBridge(16, this);
        new MethodDispatcher(registrar, "flutter/deferredcomponent", MethodCodecs.DEFAULT, null).setCallHandler(handler);
    }

    @Override
    public void onMethodCall(final CallRecord call, final ResultCallback result) {
        // Code 16 returns without calling result, so such calls get no answer from here. Every other
        // code answers success with null.
        switch (this.code) {
            case 12:
                result.success(null);
                return;
            case 16:
                break;
            default:
                result.success(null);
                break;
        }
    }

    @Override
    public ByteBuffer encodeMethodCall(final CallRecord call) {
        try {
            // The call becomes {"method": name, "args": wrapped args}. The method must be a
            // String, or the cast throws ClassCastException.
            final JSONObject json = new JSONObject();
            json.put("method", (String) call.method);
            json.put("args", JsonValues.wrap(call.args));
            final Object wrapped = JsonValues.wrap(json);
            // A wrapped String is quoted into a JSON string literal; any other value is encoded by
            // its toString, which for org.json objects and arrays is their JSON text.
            if (wrapped instanceof String) {
                return Utf8Codec.encode(JSONObject.quote((String) wrapped));
            }
            return Utf8Codec.encode(wrapped.toString());
        } catch (final JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    @Override
    public CallRecord decodeMethodCall(final ByteBuffer byteBuffer) {
        try {
            final Object nextValue;
            // A null buffer leaves nextValue null, which ends in the Invalid method call error
            // below.
            if (byteBuffer == null) {
                nextValue = null;
            } else {
                final String decode = Utf8Codec.decode(byteBuffer);
                final JSONTokener jsonTokener = new JSONTokener(decode);
                nextValue = jsonTokener.nextValue();
                // Text after the first value, as in {} {}, makes the input invalid.
                if (jsonTokener.more()) {
                    throw new IllegalArgumentException("Invalid JSON");
                }
            }
            if (nextValue instanceof JSONObject) {
                final JSONObject jsonObject = (JSONObject) nextValue;
                // get throws JSONException when method is absent, and that surfaces as Invalid
                // JSON. A missing args and a JSON null args both become null.
                final Object value = jsonObject.get("method");
                Object obj = null;
                final Object value2 = jsonObject.opt("args");
                if (value2 != JSONObject.NULL) {
                    obj = value2;
                }
                // A method that is not a String, such as {"method": 3}, falls through to the
                // error.
                if (value instanceof String) {
                    return new CallRecord((String) value, obj);
                }
            }
            throw new IllegalArgumentException("Invalid method call: " + nextValue);
        } catch (final JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    @Override
    public ByteBuffer encodeResult(final Object obj) {
        // A null result encodes to a null buffer rather than to the text null.
        if (obj == null) {
            return null;
        }
        final Object wrapped = JsonValues.wrap(obj);
        if (wrapped instanceof String) {
            return Utf8Codec.encode(JSONObject.quote((String) wrapped));
        }
        return Utf8Codec.encode(wrapped.toString());
    }

    public void reportVpnError(final String error) {
        // Takes the pending callback and clears it under the lock, so one pending start gets at
        // most one error and startVpn can run again. The error is posted to the service's main
        // handler.
        synchronized (this) {
            final ResultCallback cb = ZallatorVpnService.statusCallback;
            if (cb == null) {
                return;
            }
            ZallatorVpnService.statusCallback = null;
            ZallatorVpnService.mainHandler.post(new ErrorReporter(5, error, cb));
        }
    }

    public void handleMessage(final ByteBuffer buffer, final MessageReply reply) {
        Utf8Codec.decode(buffer);
    }

    @Override
    public Object decodeMessage(final ByteBuffer buf) {
        // Null in gives null out. Otherwise the buffer must hold exactly one JSON value, which is
        // returned as the org.json type the tokener made, with JSON null as JSONObject.NULL.
        if (buf == null) {
            return null;
        }
        try {
            final String decode = Utf8Codec.decode(buf);
            final JSONTokener jsonTokener = new JSONTokener(decode);
            final Object nextValue = jsonTokener.nextValue();
            if (jsonTokener.more()) {
                throw new IllegalArgumentException("Invalid JSON");
            }
            return nextValue;
        } catch (final JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(final Object result) {
        // The success envelope is the one-element array [result].
        final JSONArray jsonArray = new JSONArray().put(JsonValues.wrap(result));
        if (jsonArray == null) {
            return null;
        }
        final Object wrapped = JsonValues.wrap(jsonArray);
        if (wrapped instanceof String) {
            return Utf8Codec.encode(JSONObject.quote((String) wrapped));
        }
        return Utf8Codec.encode(wrapped.toString());
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(final String code, final String message) {
        // Layout is [code, message, null], the three-element form with no details.
        final JSONArray jsonArray = new JSONArray().put(JsonValues.wrap(code)).put(JsonValues.wrap(message)).put(JSONObject.NULL);
        if (jsonArray == null) {
            return null;
        }
        final Object wrapped = JsonValues.wrap(jsonArray);
        if (wrapped instanceof String) {
            return Utf8Codec.encode(JSONObject.quote((String) wrapped));
        }
        return Utf8Codec.encode(wrapped.toString());
    }

    @Override
    public ByteBuffer encodeErrorEnvelopeWithDetails(final String code, final String message, final Object details) {
        // Same three-element layout with details in the third slot; the code is put as it is,
        // without wrapping.
        final JSONArray jsonArray = new JSONArray().put(code).put(JsonValues.wrap(message)).put(JsonValues.wrap(details));
        if (jsonArray == null) {
            return null;
        }
        final Object wrapped = JsonValues.wrap(jsonArray);
        if (wrapped instanceof String) {
            return Utf8Codec.encode(JSONObject.quote((String) wrapped));
        }
        return Utf8Codec.encode(wrapped.toString());
    }

    @Override
    public Object decodeEnvelope(final ByteBuffer encoded) {
        try {
            final String decode = Utf8Codec.decode(encoded);
            final JSONTokener jsonTokener = new JSONTokener(decode);
            final Object nextValue = jsonTokener.nextValue();
            if (jsonTokener.more()) {
                throw new IllegalArgumentException("Invalid JSON");
            }
            // A one-element array is a success and yields its value, with JSON null as null. A
            // three-element array is an error: ["E", "boom", null] throws PlatformException("E",
            // "boom", null). Any other shape, or a code or message that is not a String, throws
            // IllegalArgumentException.
            if (nextValue instanceof JSONArray) {
                final JSONArray array = (JSONArray) nextValue;
                if (array.length() == 1) {
                    final Object opt = array.opt(0);
                    if (opt == JSONObject.NULL) {
                        return null;
                    }
                    return opt;
                }
                if (array.length() == 3) {
                    final Object value = array.get(0);
                    Object o = array.opt(1);
                    if (o == JSONObject.NULL) {
                        o = null;
                    }
                    final Object opt3 = array.opt(2);
                    Object o2 = null;
                    if (opt3 != JSONObject.NULL) {
                        o2 = opt3;
                    }
                    if (value instanceof String && (o == null || o instanceof String)) {
                        throw new PlatformException((String) value, (String) o, o2);
                    }
                }
            }
            throw new IllegalArgumentException("Invalid envelope: " + nextValue);
        } catch (final JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    @Override
    public void onCompressedProfile() {
        // Code 22 stays silent; every other code logs at debug level.
        switch (this.code) {
            case 22:
                break;
            default:
                Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
                break;
        }
    }

    @Override
    public void logResultCode(final int resultCode, final Object data) {
        switch (this.code) {
            case 22:
                break;
            default:
                String str = "";
                // Codes with no name, such as 9, leave str empty.
                switch (resultCode) {
                    case 1:
                        str = "RESULT_INSTALL_SUCCESS";
                        break;
                    case 2:
                        str = "RESULT_ALREADY_INSTALLED";
                        break;
                    case 3:
                        str = "RESULT_UNSUPPORTED_ART_VERSION";
                        break;
                    case 4:
                        str = "RESULT_NOT_WRITABLE";
                        break;
                    case 5:
                        str = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                        break;
                    case 6:
                        str = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                        break;
                    case 7:
                        str = "RESULT_IO_EXCEPTION";
                        break;
                    case 8:
                        str = "RESULT_PARSE_EXCEPTION";
                        break;
                    case 10:
                        str = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                        break;
                    case 11:
                        str = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                        break;
                }
                // Codes 6, 7 and 8 log at error level with data cast to Throwable, so data must be
                // a Throwable or null for them; the rest log at debug level.
                if (resultCode != 6 && resultCode != 7 && resultCode != 8) {
                    Log.d("ProfileInstaller", str);
                    break;
                } else {
                    Log.e("ProfileInstaller", str, (Throwable) data);
                    break;
                }
        }
    }

    public void onAccessibilityNode(final AccessibilityNodeInfo node, final Callback cb) {
    }

    public static String[] getApkPaths(final Context context) {
        // The base APK comes first, followed by any split APKs in their listed order; two splits
        // give a three-element array.
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        final String[] splitSourceDirs = applicationInfo.splitSourceDirs;
        if (splitSourceDirs == null || splitSourceDirs.length == 0) {
            return new String[]{applicationInfo.sourceDir};
        }
        final String[] destination = new String[splitSourceDirs.length + 1];
        destination[0] = applicationInfo.sourceDir;
        System.arraycopy(splitSourceDirs, 0, destination, 1, splitSourceDirs.length);
        return destination;
    }

    /**
     * Looks for lib/<abi>/<libraryName> in each APK, trying the ABIs in the given order. The first hit is
     * returned as a code-1 record whose method is the open ZipFile and whose args is the ZipEntry.
     * An APK with no hit is closed, and null means no APK held the entry.
     */
    public static CallRecord findLibraryEntry(final Context context, final String[] abis, final String libraryName, final CallRecord methodCall) {
        final String[] apkPaths = getApkPaths(context);
        for (int length = apkPaths.length, i = 0; i < length; ++i) {
            final String candidateApk = apkPaths[i];
            ZipFile zip = null;
            // Up to five attempts to open the APK.
            int j = 0;
            while (true) {
                final int n = j + 1;
                if (j >= 5) {
                    break;
                }
                try {
                    zip = new ZipFile(new File(candidateApk), ZipFile.OPEN_READ);
                } catch (final IOException ex) {
                    j = n;
                    continue;
                }
                break;
            }
            // zip is null only when all five opens failed, and the APK is then skipped.
            if (zip != null) {
                int pass = 0;
                while (true) {
                    final int nextPass = pass + 1;
                    if (pass >= 5) {
                        break;
                    }
                    // ABIs are tried in the given order, so within an APK the first listed ABI
                    // that has the entry wins, and earlier APKs win over later ones.
                    for (int length2 = abis.length, k = 0; k < length2; ++k) {
                        final char separatorChar = File.separatorChar;
                        // With '/' as separator and abi "x86_64" this is "lib/x86_64/" followed by
                        // libraryName.
                        final String entryName = "lib" + separatorChar + abis[k] + separatorChar + libraryName;
                        final Object[] args = {entryName, candidateApk};
                        // methodCall is used here only as a logger, one line per lookup.
                        methodCall.log("Looking for %s in APK %s...", args);
                        final ZipEntry entry = zip.getEntry(entryName);
                        if (entry != null) {
                            // The ZipFile is left open for the caller, who must close it.
                            final CallRecord found = new CallRecord(1);
                            found.method = zip;
                            found.args = entry;
                            return found;
                        }
                    }
                    pass = nextPass;
                }
                try {
                    zip.close();
                }
                catch (final IOException ex2) {}
            }
        }
        return null;
    }

    /**
     * Returns the distinct ABI directories holding libraryName across all APKs, in no set order. APKs that
     * fail to open are skipped.
     */
    public static String[] findLibraryAbis(final Context context, final String libraryName) {
        final char separatorChar = File.separatorChar;
        // The group takes exactly one path segment, so for "lib/armeabi-v7a/" + libraryName it captures
        // "armeabi-v7a".
        final Pattern pattern = Pattern.compile("lib" + separatorChar + "([^\\" + separatorChar + "]*)" + separatorChar + libraryName);
        final HashSet<String> set = new HashSet<String>();
        // Every entry of each APK is matched against the whole pattern, so only a file directly
        // under one ABI directory counts.
        for (final String apkPath : getApkPaths(context)) {
            ZipFile zip;
            try {
                zip = new ZipFile(new File(apkPath), ZipFile.OPEN_READ);
            }
            catch (final IOException ex) {
                continue;
            }
            final Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                final Matcher matcher = pattern.matcher(entries.nextElement().getName());
                if (matcher.matches()) {
                    set.add(matcher.group(1));
                }
            }
            try {
                zip.close();
            }
            catch (final IOException ex2) {}
        }
        // No match in any APK gives an empty array.
        return set.toArray(new String[set.size()]);
    }

    /**
     * Appends one "<millis>\t<event name>\n" line to zallator-events.log. It holds the same monitor
     * as exportDiagnostics, so a read never sees half a line.
     */
    public synchronized void logEvent(final Context context, final LogEvent type) {
        // A null context fails here with NullPointerException, before the try, so the error is not
        // swallowed.
        context.getClass();
        try {
            File file = new File(context.getFilesDir(), "zallator-events.log");
            // Truncate the log once it reaches 96 KiB.
            if (file.length() >= 98304L) {
                // Opening without append empties the file; the empty write and the close finish
                // the truncation before the new line is appended.
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {
                    Interceptors.writeText(fileOutputStream, "", TextCharsets.UTF_8);
                }
                catch (Throwable t) {
                    try {
                        throw t;
                    }
                    finally {
                        Interceptors.closeSuppressed(fileOutputStream, t);
                    }
                }
                fileOutputStream.close();
            }
            String line = System.currentTimeMillis() + "\t" + type.name() + "\n";
            FileOutputStream fileOutputStream2 = new FileOutputStream(file, true);
            try {
                Interceptors.writeText(fileOutputStream2, line, TextCharsets.UTF_8);
            }
            catch (Throwable t3) {
                try {
                    throw t3;
                }
                finally {
                    Interceptors.closeSuppressed(fileOutputStream2, t3);
                }
            }
            fileOutputStream2.close();
        }
        catch (Throwable t4) {
            // Event logging is best effort; failures are dropped.
        }
    }

    public static String buildStatusReport(final Context context, final Map map, final boolean connected) throws PackageManager.NameNotFoundException, JSONException {
        final JSONObject jsonObject = new JSONObject();
        // Copies only these three keys, and only when their values are Strings; other keys and
        // value types are dropped.
        for (final String name : Arrays.asList("request_id", "device_id", "message")) {
            final Object value = map.get(name);
            final String s = (value instanceof String) ? ((String)value) : null;
            if (s != null) {
                jsonObject.put(name, s);
            }
        }
        final Object diagnostics = map.get("diagnostics");
        String[] abis = null;
        // The device details below are added only when diagnostics is exactly Boolean.TRUE.
        // Without it the result can be as small as {}.
        if (CommonUtils.areEqual(diagnostics, Boolean.TRUE)) {
            final JSONObject buildInfo = JsonValues.getBuildInfo(context);
            // The ABI list matches this process's bitness; arch is its first entry, or the empty
            // string when the list is empty.
            if (android.os.Process.is64Bit()) {
                abis = Build.SUPPORTED_64_BIT_ABIS;
            }
            else {
                abis = Build.SUPPORTED_32_BIT_ABIS;
            }
            String arch;
            if (abis.length == 0) {
                arch = null;
            }
            else {
                arch = abis[0];
            }
            if (arch == null) {
                arch = "";
            }
            // UTC time to the second with a literal Z, formatted in the ROOT locale so the digits
            // do not change with the device language.
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            final String format = simpleDateFormat.format(new Date());
            // state is one of two fixed strings chosen by connected.
            final JSONObject put = jsonObject.put("version", buildInfo.getString("version")).put("build", String.valueOf(buildInfo.getLong("build"))).put("platform", "Android").put("arch", arch).put("os_version", Build.VERSION.RELEASE).put("state", connected ? "\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0451\u043d" : "\u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d");
            put.put("time", format);
        }
        return jsonObject.toString();
    }

    /**
     * Null is ignored and an IOException from close is dropped.
     */
    public static void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (final IOException ex) {}
        }
    }

    /**
     * Copies the log under the lock, then writes the zip outside it. The zip holds zallator.log,
     * which is empty when the log file is absent, and app.json, which is build info plus
     * android_sdk.
     */
    public void exportDiagnostics(final Context context, final Uri uri) throws PackageManager.NameNotFoundException, IOException, JSONException {
        byte[] log;
        synchronized (this) {
            final File file = new File(context.getFilesDir(), "zallator-events.log");
            // Reading under the lock means a concurrent logEvent cannot truncate the file or
            // append to it during the read.
            log = file.isFile() ? Interceptors.readBytes(file) : new byte[0];
        }
        // Build info plus android_sdk, the platform API level.
        final JSONObject appInfo = JsonValues.getBuildInfo(context).put("android_sdk", Build.VERSION.SDK_INT);
        // A null stream from the resolver skips the zip and reports a fixed message through
        // Diagnostics.
        final OutputStream openOutputStream = context.getContentResolver().openOutputStream(uri, "w");
        if (openOutputStream != null) {
            final ZipOutputStream zipOutputStream = new ZipOutputStream(openOutputStream);
            try {
                zipOutputStream.putNextEntry(new ZipEntry("zallator.log"));
                zipOutputStream.write(log);
                zipOutputStream.closeEntry();
                zipOutputStream.putNextEntry(new ZipEntry("app.json"));
                zipOutputStream.write(appInfo.toString().getBytes(TextCharsets.UTF_8));
                zipOutputStream.closeEntry();
            }
            catch (final Throwable t) {
                try {
                    throw t;
                }
                finally {
                    Interceptors.closeSuppressed(zipOutputStream, t);
                }
            }
            zipOutputStream.close();
            return;
        }
        Diagnostics.report("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0444\u0430\u0439\u043b \u0436\u0443\u0440\u043d\u0430\u043b\u0430");
    }

    public synchronized void startVpn(final Context context, final int index, final ResultCallback res) {
        // A pending callback means a start is already waiting for its answer, so this call is
        // refused with error code vpn and the earlier callback keeps waiting.
        if (ZallatorVpnService.statusCallback != null) {
            res.error("vpn", "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0443\u0436\u0435 \u0437\u0430\u043f\u0443\u0441\u043a\u0430\u0435\u0442\u0441\u044f", null);
            return;
        }
        // Stored before the service is started so that reportVpnError, and any code that reads
        // statusCallback, can answer this call.
        ZallatorVpnService.statusCallback = res;
        // The intent carries the START_VPN action and the chosen index as the index extra.
        final Intent intent = new Intent(context, ZallatorVpnService.class).setAction("local.zallator.zallator_preview.START_VPN").putExtra("index", index);
        try {
            // API 26 and later start the service as a foreground service; older versions use
            // startService.
            if (Build.VERSION.SDK_INT >= 26) {
                ServiceStarter.startForegroundService(context, intent);
            }
            else {
                context.startService(intent);
            }
        }
        catch (final RuntimeException ex) {
            // A RuntimeException from starting clears the callback through reportVpnError and
            // sends its message, or a fixed fallback text when it has none.
            final String message = ex.getMessage();
            reportVpnError((message != null) ? message : "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u044c \u0441\u0438\u0441\u0442\u0435\u043c\u043d\u044b\u0439 VPN");
        }
    }
}
