/*
 * Reads a strategy task's result JSON and fills placeholders in strings from the rule context. The
 * constructor keeps the first group's content object and the user-parameter array. The static
 * methods replace $[...] placeholders from event values, and $(...) placeholders from event values
 * or remote-config client parameters.
 */
package cn.thinkingdata.strategy.core.result;

import android.text.TextUtils;

import cn.thinkingdata.core.utils.TimeUtil;
import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.rules.api.RuleContext;

import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StrategyResultParser {

  public JSONObject content;
  public JSONArray userParams;
  public final Task task;

  /**
   * Missing keys or an empty group list leave the fields null; a null result throws inside the
   * try, is printed, and also leaves them null.
   */
  public StrategyResultParser(Task task, JSONObject result) {
    this.task = task;
    try {
      JSONArray groupContents = result.optJSONArray("groupContentList");
      if (groupContents != null && groupContents.length() > 0) {
        JSONObject first = groupContents.optJSONObject(0);
        if (first != null) {
          content = first.optJSONObject("content");
        }
      }

      userParams = result.optJSONArray("channelUserParamsList");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns a new object: string values go through replaceEventPlaceholder and are dropped when
   * that gives null, other values are copied as they are; null input gives null.
   */
  public static JSONObject replaceEventPlaceholders(JSONObject properties, RuleContext ruleContext) {
    if (properties == null) {
      return null;
    }
    JSONObject result = new JSONObject();
    try {
      Iterator<String> keys = properties.keys();
      while (keys.hasNext()) {
        String k = keys.next();
        Object val = properties.opt(k);
        if (val instanceof String) {
          String replaced = StrategyResultParser.replaceEventPlaceholder((String) val, ruleContext);
          if (replaced != null) {
            result.put(k, replaced);
          }
        } else {
          result.put(k, val);
        }
      }
    } catch (Exception ignored) {
      // 出错时返回已处理的部分
    }
    return result;
  }

  public static String replaceEventPlaceholder(String value, RuleContext ruleContext) {
    // The non-greedy group stops at the first ], so $[a:b:c] and $[d:e:f] in one string are two
    // placeholders.
    Pattern pattern = Pattern.compile("\\$\\[(.*?)\\]");
    Matcher matcher = pattern.matcher(value);
    StringBuffer stringBuffer = new StringBuffer();
    while (matcher.find()) {
      String group = matcher.group(1);

      Object matchedVal;
      if (group == null) {
        matchedVal = " ";
      } else {
        // Parts are prefix, event name, property and optional default, and the prefix is not
        // checked; fewer than three parts give a single space.
        String[] s = group.split(":");
        if (s.length < 3) {
          matchedVal = " ";
        } else if (!TextUtils.equals(s[1], (CharSequence) ruleContext.getValue("#event_name"))) {
          matchedVal = "";
        } else if (s[2] == null) {
          matchedVal = " ";
        } else {
          // A dotted property reads one level into a JSONObject value; any other number of dots,
          // or a value that is not an object, yields null.
          if (s[2].contains(".")) {
            String[] split = s[2].split("\\.");
            matchedVal = split.length == 2 ? ruleContext.getValue(split[0]) : null;
            if (matchedVal instanceof JSONObject) {
              JSONObject jo = (JSONObject) matchedVal;
              matchedVal = jo.opt(split[1]);
            } else {
              matchedVal = null;
            }
          } else {
            matchedVal = ruleContext.getValue(s[2]);
          }

          // Only a four-part placeholder supplies a default, so $[x:buy:amount:0] gives 0 when
          // amount is absent.
          if (matchedVal == null && s.length == 4 && s[3] != null) {
            matchedVal = s[3];
          }


          if (matchedVal == null) {
            matchedVal = " ";
          }
        }
      }

      String replace = matchedVal.toString();
      // quoteReplacement keeps $ and backslash in values from being read as group references.
      matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(replace));


    }
    matcher.appendTail(stringBuffer);

    String resultJsonString = stringBuffer.toString();
    // A result that is empty or only whitespace becomes null, which replaceEventPlaceholders uses
    // to drop the key.
    if (TextUtils.isEmpty(resultJsonString.trim())) {
      return null;
    }
    return resultJsonString;
  }

  /**
   * Replaces each $(prefix:key) or $(prefix:key:default); unlike replaceEventPlaceholder, the
   * result is never null.
   */
  public static String replaceConfigPlaceholders(String value, RuleContext ruleContext) {
    Pattern pattern = Pattern.compile("\\$\\((.*?)\\)");
    Matcher matcher = pattern.matcher(value);
    StringBuffer stringBuffer = new StringBuffer();
    while (matcher.find()) {
      Object matchedVal;
      String replace = "";
      String group = matcher.group(1);
      if (group == null) {
        replace = "";

      } else {
        String[] split = group.split(":");
        matchedVal = null;
        if (split != null && split.length >= 2) {
          String matched = split[1];
          // Only keys starting with # are looked up in the rule context; a null or empty value
          // there falls through to the client parameter.
          if (matched.startsWith("#")) {
            matchedVal = ruleContext.getValue(matched);
          }
          if (matchedVal == null || matchedVal.toString().length() == 0) {
            matchedVal = TDRemoteConfig.getClientParamValueForKey(matched);
          }
        }

        if (matchedVal == null) {
          int length = split.length;
          // A default is taken only when there are exactly three parts, so $(p:level:1) gives 1
          // when neither source has level.
          if (length == 3 && split[2] != null) {
            matchedVal = split[2];
          }
        }
        if (matchedVal == null) {
          matchedVal = "";
        }

        // Date values are formatted as yyyy-MM-dd HH:mm:ss in the device's default time zone.
        if (matchedVal instanceof Date) {
          replace = TimeUtil.formatDate(((Date) matchedVal), "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault());
        } else {
          replace = matchedVal.toString();
        }
      }
      matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(replace));

    }
    matcher.appendTail(stringBuffer);
    return stringBuffer.toString();
  }
}
