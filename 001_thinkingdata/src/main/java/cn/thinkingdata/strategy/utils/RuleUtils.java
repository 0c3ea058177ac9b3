/*
 * Turns JSON rule configuration into rule objects and property contexts, and parses period, time
 * and list values for them. buildRuleGroup recurses through nested "filts" arrays, picks the group
 * type from the relation, and passes each leaf filter to RuleFactory; it wraps a leaf whose column
 * name has one dot in a generated array_row filter first. buildRuleGroupWithColumns does the same
 * at its top level but also records leaf column names in the caller's list. Nested groups below
 * that level go through buildRuleGroup, so their column names are not recorded.
 */
package cn.thinkingdata.strategy.utils;

import android.text.TextUtils;

import cn.thinkingdata.core.utils.TimeUtil;
import cn.thinkingdata.strategy.core.period.PeriodConfig;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.rules.filters.contition.EQRule;
import cn.thinkingdata.strategy.rules.filters.factory.RuleFactory;
import cn.thinkingdata.strategy.rules.support.composite.ActivationRuleGroup;
import cn.thinkingdata.strategy.rules.support.composite.CompositeRule;
import cn.thinkingdata.strategy.rules.support.composite.UnitRuleGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 规则构建工具类
 */
public abstract class RuleUtils {

    /**
     * Top-level keys are copied as they are, and keys inside a nested "properties" object are
     * lowercased and merged into the same context. A clash such as top-level "level" and nested
     * "Level" leaves whichever key is iterated last. A null object throws inside the try, and the
     * method then returns an empty context.
     */
    public static RuleContext toProperties(JSONObject object){
        RuleContext properties = new RuleContext();
        try {
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()){
                String key = iterator.next();
                Object value = object.opt(key);
                if(TextUtils.equals(key,"properties")) {
                    JSONObject propertiesJson = object.optJSONObject("properties");
                    if(propertiesJson!=null){
                        Iterator<String> properties_keys = propertiesJson.keys();
                        while (properties_keys.hasNext()) {
                            String pro_key = properties_keys.next();
                            Object properties_value = propertiesJson.opt(pro_key);
                            properties.put(pro_key.toLowerCase(),properties_value);
                        }
                    }
                }else{
                    properties.put(key, value);
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return properties;
    }

    /**
     * 递归构建规则组
     *
     * @param indexrelation       比较类型
     * @param filtersJSONArray    过滤器
     * @return CompositeRule
     */
    public static CompositeRule buildRuleGroup(int indexrelation, JSONArray filtersJSONArray, double distinctIdThreshold) {
        // Callers drop a null group, so an empty nested "filts" array adds nothing to its parent.
        if (filtersJSONArray == null || filtersJSONArray.length() == 0) {
            return null;
        }
        CompositeRule multiColumnFilterRule;
        // A relation of 1 gives a UnitRuleGroup; any other value, including the 0 that optInt
        // returns when relation is absent, gives an ActivationRuleGroup.
        if (indexrelation == 1) {
            multiColumnFilterRule = new UnitRuleGroup();
        } else {
            multiColumnFilterRule = new ActivationRuleGroup();
        }
        for (int i = 0; i < filtersJSONArray.length(); i++) {

            JSONObject filter = filtersJSONArray.optJSONObject(i);

            if (filter == null) {
                continue;
            }

            // The mere presence of the "filterType" key, whatever its value, makes the entry a
            // nested group.
            if (filter.has("filterType")) {
                int relation = filter.optInt("relation");
                JSONArray subFiltersJSONArray = filter.optJSONArray("filts");
                CompositeRule filterGroup = buildRuleGroup(relation, subFiltersJSONArray, distinctIdThreshold);

                if (filterGroup != null) {
                    multiColumnFilterRule.addRule(filterGroup);
                }
            } else {
                String columnName = filter.optString("columnName");
                // Example: "items.price" splits into ["items","price"]. The generated filter then
                // has columnName "items", calcuSymbol C24, type array_row, and the parent's
                // relation. Its filts hold one compound group with relation 1 that wraps the
                // original filter, which keeps its name "items.price". "a.b.c" gives three parts,
                // so createFilter stays null and the original filter is used unchanged.
                if (columnName.contains(".")) {
                    JSONObject createFilter = null;
                    try {
                        // split takes a regex, so the dot must be escaped.
                        String[] array = columnName.split("\\.");
                        if (array.length == 2) {
                            createFilter = new JSONObject();
                            createFilter.put("calcuSymbol", "C24");
                            createFilter.put("columnName", array[0]);
                            createFilter.put("columnType", "array_row");
                            JSONArray createExp = new JSONArray();

                            JSONObject wrongJSON = new JSONObject();
                            wrongJSON.put("filterType", "COMPOUND");
                            wrongJSON.put("relation", 1);
                            JSONArray createOper = new JSONArray();
                            createOper.put(filter);
                            wrongJSON.put("filts", createOper);
                            createExp.put(wrongJSON);

                            createFilter.put("filts", createExp);
                            createFilter.put("ftv", new JSONArray());
                            createFilter.put("relation", indexrelation);
                        }
                    } catch (Exception ex) {
                        // A JSONException while building falls back to the original filter below.
                        createFilter = null;
                    }

                    if (createFilter != null) {
                        // RuleFactory returns Object, and a null result is skipped rather than
                        // added.
                        Object singleColumnFilterRule = RuleFactory.createFilterRule(createFilter, distinctIdThreshold);
                        if (singleColumnFilterRule != null) {
                            multiColumnFilterRule.addRule(singleColumnFilterRule);
                        }
                    } else {
                        Object singleColumnFilterRule = RuleFactory.createFilterRule(filter, distinctIdThreshold);
                        if (singleColumnFilterRule != null) {
                            multiColumnFilterRule.addRule(singleColumnFilterRule);
                        }
                    }
                } else {
                    Object singleColumnFilterRule = RuleFactory.createFilterRule(filter, distinctIdThreshold);
                    if (singleColumnFilterRule != null) {
                        multiColumnFilterRule.addRule(singleColumnFilterRule);
                    }
                }
            }
        }
        return multiColumnFilterRule;
    }


    /**
     * Leaf names are appended before the rule is created. A name is therefore recorded even when
     * RuleFactory returns null, duplicates are kept, and an absent columnName adds "". columns
     * must be non-null whenever a leaf is present. Unlike buildRuleGroup, this level does not wrap
     * dotted column names.
     */
    public static CompositeRule buildRuleGroupWithColumns(int indexrelation, JSONArray filtersJSONArray, double distinctIdThreshold,ArrayList columns) {
        if (filtersJSONArray == null || filtersJSONArray.length() == 0) {
            return null;
        }
        CompositeRule multiColumnFilterRule;
        if (indexrelation == 1) {
            multiColumnFilterRule = new UnitRuleGroup();
        } else {
            multiColumnFilterRule = new ActivationRuleGroup();
        }
        for (int i = 0; i < filtersJSONArray.length(); i++) {

            JSONObject filter = filtersJSONArray.optJSONObject(i);

            if (filter == null) {
                continue;
            }

            if (filter.has("filterType")) {
                int relation = filter.optInt("relation");
                JSONArray subFiltersJSONArray = filter.optJSONArray("filts");
                // Recursion switches to buildRuleGroup, so leaves inside nested groups neither
                // reach columns nor skip dotted-name wrapping.
                CompositeRule filterGroup = buildRuleGroup(relation, subFiltersJSONArray, distinctIdThreshold);

                if (filterGroup != null) {
                    multiColumnFilterRule.addRule(filterGroup);
                }
            } else {
                String columnName = filter.optString("columnName");
                columns.add(columnName);
                Object singleColumnFilterRule = RuleFactory.createFilterRule(filter, distinctIdThreshold);
                if (singleColumnFilterRule != null) {
                    multiColumnFilterRule.addRule(singleColumnFilterRule);
                }
            }
        }
        return multiColumnFilterRule;
    }

    /**
     * 解析period
     */
    public static void parsePeriod(String period, PeriodConfig periodConfig) {
        // 小时:分钟
        if (period != null) {
            // "08:30" sets hour 8 and minute 30; "8" or "8:30:00" leaves the config untouched.
            // "8:xx" sets hour 8 and then fails on the minute, which leaves the hour changed.
            try {
                String[] strings = period.split(":");
                if (strings != null && strings.length == 2) {
                    periodConfig.hour = Integer.parseInt(strings[0]);
                    periodConfig.minute = Integer.parseInt(strings[1]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 构造事件名过滤对象
     */
    public static EQRule createEqRule(String eventName) throws JSONException {
        // Builds the same JSON shape as the leaf filters above (calcuSymbol, columnName,
        // columnType and an ftv list) holding one value, matched against #event_name.
        JSONObject columnEq = new JSONObject();
        columnEq.put("calcuSymbol", "C00");
        columnEq.put("columnName", "#event_name");
        columnEq.put("columnType", "varchar");
        JSONArray ftv = new JSONArray();
        ftv.put(eventName);
        columnEq.put("ftv", ftv);
        return new EQRule(columnEq);
    }


    /**
     * The readable form is used only when debug is on and time is positive; otherwise the value
     * stays decimal, so 1500 becomes "1500" and 0 is always "0".
     */
    public static String formatTime(long time) {
        if (StrategyLogger.debugEnabled && time > 0) {
            return TimeUtil.formatDate(new Date(time), "yyyy-MM-dd HH:mm:ss", null);
        }
        return time + "";
    }

    /**
     * 将对象类型的数据转换为时间戳
     */
    public static long parseTime(Object time, Object offset) {
        // The offset is parsed from its toString, so the number 8 and the string "8" both give
        // 8.0. A non-numeric offset throws NumberFormatException, and a null time that is not a
        // Date throws NullPointerException.
        double offSet = 0;
        if (offset != null) {
            offSet = Double.parseDouble(offset.toString());
        }
        if (time instanceof Date) {
            // A Date returns its own milliseconds, and the offset is ignored.
            return ((Date) time).getTime();
        } else {
            return TimeUtil.getFormatDate(time.toString(), "yyyy-MM-dd HH:mm:ss", offSet).getTime();
        }
    }

    /**
     * Only JSONArray, List and JSONObject[] inputs are read, and Java nulls inside them are
     * skipped. Any other input, including null or a single string, yields an empty list.
     */
    public static ArrayList toStringList(Object obj) {
        ArrayList valueList = new ArrayList();
        if (obj instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) obj).length(); i++) {
                Object opt = ((JSONArray) obj).opt(i);
                if (opt != null) {
                    valueList.add(opt.toString());
                }

            }
        } else if (obj instanceof List) {
            for (Object o : (List) obj) {
                if (o != null) {
                    valueList.add(o.toString());
                }

            }
        } else if (obj instanceof JSONObject[]) {
            for (JSONObject jsonObject : (JSONObject[]) obj) {
                if (jsonObject != null) {
                    valueList.add(jsonObject.toString());
                }
            }
        }
        return valueList;
    }
}
