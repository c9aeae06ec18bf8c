package dispatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Stand-in for the fleet's dispatch server: org.json helpers without the checked JSONException
 * of Android's org.json, so the replies read as plain literals.
 */
final class Json {

    private Json() {
    }

    /** An object from key, value pairs; null values are left out. */
    static JSONObject obj(Object... keyValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            put(o, (String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    static JSONArray arr(Object... values) {
        JSONArray a = new JSONArray();
        for (Object v : values) {
            a.put(v);
        }
        return a;
    }

    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A copy with the other object's keys laid over it. */
    static JSONObject merge(JSONObject base, JSONObject over) {
        JSONObject result = copy(base);
        if (over != null) {
            for (Iterator<String> it = over.keys(); it.hasNext(); ) {
                String key = it.next();
                put(result, key, over.opt(key));
            }
        }
        return result;
    }

    static JSONObject copy(JSONObject o) {
        return parse(o.toString());
    }

    static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONArray parseArray(String text) {
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The payload as an object: a JSONObject as is, JSON text parsed, anything else empty. */
    static JSONObject asObject(Object payload) {
        if (payload instanceof JSONObject) {
            return (JSONObject) payload;
        }
        if (payload instanceof String && ((String) payload).trim().startsWith("{")) {
            return parse((String) payload);
        }
        return new JSONObject();
    }
}
