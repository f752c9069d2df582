/*
 * Method codec that decodes calls and envelopes with the inherited JSON logic, then turns the
 * org.json trees into plain Java collections. toJava recurses through objects and arrays, so
 * nested structures come out fully converted.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The standard method codec. It uses the JSON codec's bytes but hands out plain Java values: Map,
 * List, String, numbers, booleans and null.
 */
public final class MethodCodecs extends ZallatorBridge {
    /**
     * Shared single instance. The constructor is private, so no other instance can be made.
     */
    public static final MethodCodecs DEFAULT = new MethodCodecs();

    private MethodCodecs() {
        super(0);
    }

    @Override
    public CallRecord decodeMethodCall(ByteBuffer byteBuffer) {
        CallRecord call = super.decodeMethodCall(byteBuffer);
        // Only args is converted. The method name is kept exactly as it was decoded.
        call.args = toJava(call.args);
        return call;
    }

    @Override
    public Object decodeEnvelope(ByteBuffer encoded) {
        return toJava(super.decodeEnvelope(encoded));
    }

    static Object toJava(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            // A HashMap does not keep the JSON key order.
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.opt(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null, while numbers, strings and booleans pass through
        // unchanged. For example, {"a":[1,null]} becomes a Map with key "a" mapped to a List
        // holding 1 and null.
        return value == JSONObject.NULL ? null : value;
    }
}
