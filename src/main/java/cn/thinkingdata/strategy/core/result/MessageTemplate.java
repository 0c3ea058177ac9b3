/*
 * Holds a task's result message and fills in its placeholders from event facts. The constructor
 * keeps the content of the first groupContentList entry and the raw channelUserParamsList.
 * replaceObjectPlaceholders walks the top-level string values and runs replaceExpressions on each
 * one. That method resolves $[prefix:event:key:default] against the facts, but only when the fact
 * #event_name matches. replacePlaceholders handles $(...) column references separately and
 * formats Date values.
 */
package cn.thinkingdata.strategy.core.result;

import android.text.TextUtils;

import cn.thinkingdata.core.utils.TimeUtil;
import cn.thinkingdata.strategy.core.task.StrategyTask;
import cn.thinkingdata.strategy.rules.api.Facts;
import cn.thinkingdata.strategy.utils.CommonUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 结果消息模板
 */
public final class MessageTemplate {
    public final JSONObject contentTemplate;
    public final JSONArray userParamConfigs;
    /**
     * 策略任务
     */
    public final StrategyTask task;

    /**
     * Any exception, including a null data object, is swallowed, and both fields are then left
     * null. They are assigned after the try block, so the final fields are always set.
     */
    public MessageTemplate(StrategyTask task, JSONObject data) {
        this.task = task;

        JSONObject contentValue = null;
        JSONArray channelUserParamsValue = null;
        try {
            JSONArray groupContentList = data.optJSONArray("groupContentList");
            if (groupContentList != null && groupContentList.length() > 0) {
                JSONObject jsonObject = groupContentList.optJSONObject(0);
                if (jsonObject != null) {
                    contentValue = jsonObject.optJSONObject("content");
                }
            }

            channelUserParamsValue = data.optJSONArray("channelUserParamsList");

        } catch (Exception e) {
            e.printStackTrace();
        }
        contentTemplate = contentValue;
        userParamConfigs = channelUserParamsValue;
    }

    /**
     * 替换 JSON 中字符串值里的事件变量，替换后为空的字段被丢弃
     */
    public static JSONObject replaceObjectPlaceholders(JSONObject data, Facts facts) {
        if (data == null) return null;
        JSONObject object = new JSONObject();
        try {
            Iterator<String> iterator = data.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = data.opt(key);
                if (value instanceof String) {
                    value = replaceExpressions((String) value, facts);
                    if (value != null) {
                        object.put(key, value);
                    }
                } else {
                    object.put(key, value);
                }
            }
        } catch (Exception e) {
        }
        return object;
    }

    /**
     * 替换 $[prefix:eventName:key:default] 形式的变量，替换结果为空白时返回 null
     */
    public static String replaceExpressions(String template, Facts facts) {
        // The non-greedy group stops at the first ], so "$[a:b:c] x $[d:e:f]" yields two separate
        // matches.
        String regex = "\\$\\[(.*?)\\]";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(template);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String key = matcher.group(1);
            Object value = null;
            if (key == null) {
                value = " ";
            } else {
                String[] kv = key.split(":");
                // The third colon-separated part is the fact key, so fewer than three parts cannot
                // resolve and a blank is substituted.
                if (kv.length < 3) {
                    value = " ";
                } else {
                    // 判断当前触发的事件名和模板是否一致
                    CharSequence eventName = (CharSequence) facts.get("#event_name");
                    // A placeholder for a different event becomes an empty string. A template made
                    // only of such placeholders trims to empty and returns null.
                    if (!TextUtils.equals(kv[1], eventName)) {
                        value = "";
                    } else {
                        key = kv[2];

                        if (key == null) {
                            value = " ";
                        } else {
                            // Only a single dot is followed, reading one field of a JSONObject
                            // fact. Deeper paths leave value null and fall to the default.
                            if (key.contains(".")) {
                                String[] keys = key.split("\\.");
                                if (keys.length == 2) {
                                    Object parent = facts.get(keys[0]);
                                    if (parent instanceof JSONObject) {
                                        value = ((JSONObject) parent).opt(keys[1]);
                                    }
                                }

                            } else {
                                value = facts.get(key);
                            }

                            if (value == null) {
                                // The default applies only with exactly four parts.
                                // "$[p:login:level:1]" with #event_name "login" and no level fact
                                // gives "1".
                                if (kv.length == 4) {
                                    value = kv[3];
                                }
                                if (value == null) value = " ";
                            }
                        }
                    }
                }

            }

            // quoteReplacement stops $ or \ inside a fact value from being read as group
            // references by appendReplacement.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value.toString()));
        }
        matcher.appendTail(result);

        String str = result.toString();

        // Whitespace-only results become null, and replaceObjectPlaceholders drops them. The " "
        // placeholders exist so that they collapse here.
        if (TextUtils.isEmpty(str.trim())) {
            return null;
        }

        return str;
    }

    /**
     * 替换 $(column:default) 形式的变量，日期值按 "yyyy-MM-dd HH:mm:ss" 格式化
     */
    public static String replacePlaceholders(String template, Facts facts) {
        String regex = "\\$\\((.*?)\\)";

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(template);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String key = matcher.group(1);
            Object value = null;
            if (key == null) {
                value = "";
            } else {
                String[] kv = key.split(":");
                value = CommonUtils.getColumnValue(facts, kv);

                if (value == null) {
                    // The fallback is the third part only when exactly three parts are present,
                    // e.g. "$(col:x:def)" gives "def".
                    if (kv.length == 3) {
                        value = kv[2];
                    }
                    if (value == null) value = "";
                }

            }
            if (value instanceof Date) {
                // Dates are formatted in the device's default time zone, not the task's tzOffset.
                matcher.appendReplacement(result, Matcher.quoteReplacement(TimeUtil.formatDate((Date) value, "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault())));
            } else {
                matcher.appendReplacement(result, Matcher.quoteReplacement(value.toString()));
            }
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
