/*
 * Deep-copy merge for org.json trees. mergeJSONObject walks the first object's keys and writes
 * each one into the second, passing nested arrays and objects through the recursive
 * formatJSONArray and formatJSONObject copies, so the second never shares nested containers with
 * the first.
 */
package cn.thinkingdata.strategy.utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * 合并Json
     * @param jsonFirst jsonFirst
     * @param jsonSecond jsonSecond
     */
    public static void mergeJSONObject(JSONObject jsonFirst, JSONObject jsonSecond) throws JSONException {
        // Keys in jsonSecond with the same name are replaced, and keys found only in jsonSecond
        // stay, so merging {a:1} into {a:0,b:2} gives {a:1,b:2}. A failing get stops the merge,
        // and the keys written before it remain.
        Iterator keys = jsonFirst.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value = jsonFirst.get(key);
            if (value instanceof JSONArray) {
                JSONArray jsonArray = formatJSONArray((JSONArray) value);
                jsonSecond.put(key, jsonArray);
            } else if (value instanceof JSONObject) {
                JSONObject jsonObject = formatJSONObject((JSONObject) value);
                jsonSecond.put(key,jsonObject);
            }else {
                jsonSecond.put(key, value);
            }
        }
    }

    /**
     * 复制 JSONObject 的元素
     *
     * @param object 待复制的 JSONObject
     * @return 复制后的结果
     */
    private static JSONObject formatJSONObject(JSONObject object) {
        JSONObject jsonObject = new JSONObject();
        Iterator keys = object.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            try {
                // A failing key is logged and skipped, so the copy can hold fewer keys than the
                // source.
                Object obj = object.get(key);
                // 复制内嵌的 JSONArray 或者 JSONObject
                if (obj instanceof JSONArray) {
                    JSONArray jsonArray = formatJSONArray((JSONArray) obj);
                    jsonObject.put(key, jsonArray);
                } else if (obj instanceof JSONObject) {
                    JSONObject formatObject = formatJSONObject((JSONObject) obj);
                    jsonObject.put(key, formatObject);
                } else {
                    jsonObject.put(key, obj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * 复制元素
     * @param jsonArray 待复制的 JSONArray
     * @return 复制后的结果
     */
    private static JSONArray formatJSONArray(JSONArray jsonArray) {
        JSONArray array = new JSONArray();
        for (int i=0;i<jsonArray.length();i++) {
            Object object = jsonArray.opt(i);
            // Elements for which opt gives null are not copied, so later elements move down one
            // index; JSONObject.NULL is not Java null and is kept.
            if(object != null){
                if(object instanceof JSONArray){
                    JSONArray formatArray = formatJSONArray((JSONArray) object);
                    array.put(formatArray);
                }
                else if(object instanceof JSONObject){
                    JSONObject formatObject = formatJSONObject((JSONObject) object);
                    array.put(formatObject);
                }else {
                    array.put(object);
                }
            }
        }
        return array;
    }
}
