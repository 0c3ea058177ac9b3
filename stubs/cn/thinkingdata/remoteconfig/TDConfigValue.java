/*
 * Stand-in for a value of the remote-config SDK's fetched data: a template's data, one of its
 * keys, or nothing.
 */
package cn.thinkingdata.remoteconfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class TDConfigValue {

    private final Object value;

    TDConfigValue(Object value) {
        this.value = value;
    }

    public TDConfigValue get(String key) {
        return new TDConfigValue(value instanceof JSONObject ? ((JSONObject) value).opt(key) : null);
    }

    public JSONArray arrayValue() {
        return value instanceof JSONArray ? (JSONArray) value : null;
    }
}
