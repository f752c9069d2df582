/*
 * Call record that reads arguments from either a JSONObject or a Map, and logs formatted messages
 * at verbose level.
 */
package unnamed;

import android.util.Log;

import java.util.Map;

import org.json.JSONObject;

/**
 * A method call (code 0: method name and arguments), or a record of another kind whose two fields
 * carry its values, e.g. code 1 from findLibraryEntry.
 */
public final class CallRecord {
    public final int code;
    public Object method;
    public Object args;

    public CallRecord(String method, Object args) {
        this.code = 0;
        this.method = method;
        this.args = args;
    }

    /**
     * Other codes leave method and args null until a caller sets them.
     */
    public CallRecord(int code) {
        this.code = code;
    }

    /** One argument by name: Map arguments by get, JSONObject ones by opt, with NULL as null. */
    public Object argument(String key) {
        if (args == null) {
            return null;
        }
        // JSONObject.NULL becomes null, so a missing key and an explicit null look the same to
        // callers.
        if (args instanceof JSONObject) {
            Object value = ((JSONObject) args).opt(key);
            return value == JSONObject.NULL ? null : value;
        }
        // Any other non-null args must be a Map, or this cast throws ClassCastException.
        return ((Map) args).get(key);
    }

    public void log(String format, Object[] values) {
        Log.v("ZallatorLoader", String.format(format, values));
    }
}
