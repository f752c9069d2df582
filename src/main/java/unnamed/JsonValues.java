/*
 * Helpers that turn Java values, and the installed package's own metadata, into org.json values.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonValues {
    /** A value as JSON holds it: maps, collections and arrays become JSON objects and arrays. */
    public static Object wrap(Object value) {
        return JSONObject.wrap(value);
    }

    /** {"version": versionName, "build": versionCode} of the installed app. */
    public static JSONObject getBuildInfo(Context context) throws PackageManager.NameNotFoundException, JSONException {
        // Flags 0 asks for no extra package data. A failed lookup throws NameNotFoundException.
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // getLongVersionCode joins the major and minor version codes into one long. If versionName
        // is null, put leaves the "version" key out.
        return new JSONObject().put("version", info.versionName).put("build", info.getLongVersionCode());
    }
}
