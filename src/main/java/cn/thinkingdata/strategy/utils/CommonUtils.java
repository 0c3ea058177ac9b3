/*
 * Static helpers for the rule engine. They turn event JSON into Facts, parse nested filter JSON
 * into composite rule trees through RuleFactory, and convert times, periods and values into the
 * forms the rules compare. parseCompound recurses through compound filters and can rewrite dotted
 * column names into an array-row rule built by buildC24Rule. The list helpers normalise JSONArray,
 * List, JSONObject[] and single-object inputs into Java lists, and the remaining methods are
 * stateless checks on task type, event shape and configuration.
 */
package cn.thinkingdata.strategy.utils;

import android.text.TextUtils;

import cn.thinkingdata.core.utils.MessageDigestUtils;
import cn.thinkingdata.core.utils.TimeUtil;
import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.strategy.BuildConfig;
import cn.thinkingdata.strategy.core.period.PeriodScrollInfo;
import cn.thinkingdata.strategy.core.period.TimeCycleUnit;
import cn.thinkingdata.strategy.rules.api.Facts;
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

public class CommonUtils {

    /**
     * Copies top-level keys unchanged but flattens the "properties" object into the same Facts
     * with lower-cased keys. For example, {"#event_name":"login","properties":{"Level":3}} gives
     * #event_name=login and level=3. A "properties" value that is not an object is dropped, and an
     * exception keeps the facts built so far.
     */
    public static Facts jsonToFacts(JSONObject object) {
        Facts facts = new Facts();
        try {
            Iterator<String> keys = object.keys();
            while (keys.hasNext()){
                String key = keys.next();
                Object value = object.opt(key);
                if(TextUtils.equals(key,"properties")){
                    JSONObject properties = object.optJSONObject("properties");
                    if(properties != null){
                        Iterator<String> propertiesKeys = properties.keys();
                        while (propertiesKeys.hasNext()){
                            String propertyKey = propertiesKeys.next();
                            Object propertyValue = properties.opt(propertyKey);
                            facts.put(propertyKey.toLowerCase(),propertyValue);
                        }
                    }
                    continue;
                }
                facts.put(key,value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return facts;
    }

    /**
     * Builds a rule tree from a filter array, where relation 1 selects UnitRuleGroup and any other
     * value selects ActivationRuleGroup. Entries with filterType recurse on their own relation and
     * filts, and leaves become RuleFactory rules. A null or empty array returns null, and children
     * that parse to null, including empty nested groups, are left out without failing the parent.
     */
    public static CompositeRule parseCompound(int relation, JSONArray rules,double zoneOffset) {
        if (rules == null || rules.length() == 0) return null;
        CompositeRule compositeRule;
        if (relation == 1) {
            //全部满足
            compositeRule = new UnitRuleGroup();
        } else {
            //任意满足
            compositeRule = new ActivationRuleGroup();
        }
        for (int i = 0; i < rules.length(); i++) {
            JSONObject filter = rules.optJSONObject(i);
            if (filter == null) continue;
            if (filter.has("filterType")) {
                //如果包含类型,说明是复合规则
                int childRelation = filter.optInt("relation");
                JSONArray filts = filter.optJSONArray("filts");
                CompositeRule childRule = parseCompound(childRelation, filts,zoneOffset);
                if (childRule != null)
                    compositeRule.addRule(childRule);
            } else {
                //普通的圈选规则
                String columnName = filter.optString("columnName");
                JSONObject c24Filter = null;
                // A dotted name such as items.price is wrapped into an array-row rule on items. If
                // the name does not split into exactly two parts, buildC24Rule returns null and
                // the filter is used as given.
                if (columnName.contains(".")) {
                    c24Filter = buildC24Rule(columnName, filter,relation);
                }
                if (c24Filter != null) {
                    Object c24Rule = RuleFactory.createFilterRule(c24Filter, zoneOffset);
                    if (c24Rule != null)
                        compositeRule.addRule(c24Rule);
                }else{
                    Object rule = RuleFactory.createFilterRule(filter, zoneOffset);
                    if (rule != null)
                        compositeRule.addRule(rule);
                }
            }
        }
        return compositeRule;
    }

    /**
     * Builds the same tree, but each leaf's columnName is appended to paramsList, which must be
     * non-null when a leaf exists, and dotted names are not rewritten. Nested groups recurse
     * through the other overload, so only top-level leaf columns are recorded; duplicates are
     * kept.
     */
    public static CompositeRule parseCompound(int relation, JSONArray rules,double zoneOffset, List<String> paramsList) {
        if (rules == null || rules.length() == 0) return null;
        CompositeRule compositeRule;
        if (relation == 1) {
            //全部满足
            compositeRule = new UnitRuleGroup();
        } else {
            //任意满足
            compositeRule = new ActivationRuleGroup();
        }
        for (int i = 0; i < rules.length(); i++) {
            JSONObject filter = rules.optJSONObject(i);
            if (filter == null) continue;
            if (filter.has("filterType")) {
                //如果包含类型,说明是复合规则
                int childRelation = filter.optInt("relation");
                JSONArray filts = filter.optJSONArray("filts");
                CompositeRule childRule = parseCompound(childRelation, filts,zoneOffset);
                if (childRule != null)
                    compositeRule.addRule(childRule);
            } else {
                String columnName = filter.optString("columnName");
                paramsList.add(columnName);
                Object rule = RuleFactory.createFilterRule(filter, zoneOffset);
                if (rule != null)
                    compositeRule.addRule(rule);
            }
        }
        return compositeRule;
    }

    /**
     * For columnName items.price, the result is an array_row rule on column items with symbol C24,
     * an empty ftv and the caller's relation. Its one child is a relation-1 compound that holds
     * the original filter unchanged, so that filter's columnName is still items.price.
     */
    private static JSONObject buildC24Rule(String columnName, JSONObject filter,int relation) {
        try {
            String[] nameArray = columnName.split("\\.");
            if(nameArray.length != 2){
                return null;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("calcuSymbol","C24");
            jsonObject.put("columnName",nameArray[0]);
            jsonObject.put("columnType","array_row");
            JSONArray filts = new JSONArray();
            JSONObject compoundObject = new JSONObject();
            compoundObject.put("filterType","COMPOUND");
            compoundObject.put("relation",1);
            JSONArray childFilts = new JSONArray();
            childFilts.put(filter);
            compoundObject.put("filts",childFilts);
            filts.put(compoundObject);
            jsonObject.put("filts",filts);
            jsonObject.put("ftv",new JSONArray());
            jsonObject.put("relation",relation);
            return jsonObject;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Wraps a varchar rule with the given symbol, column and values; returns null only if a put
     * throws.
     */
    public static JSONObject buildArrayPositionRule(String symbol,String columnName, JSONArray ftvArray) {
        JSONObject positionObject = new JSONObject();
        try {
            positionObject.put("calcuSymbol", symbol);
            positionObject.put("columnName", columnName);
            positionObject.put("columnType", "varchar");
            positionObject.put("ftv",ftvArray);
            return positionObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses HH:mm into scrollInfo, so 08:30 gives hour 8 and minute 30. Any other shape, such as
     * 8:30:00, or a non-numeric part resets both to 0, and a null string leaves scrollInfo
     * untouched. Ranges are not checked.
     */
    public static void parseStartTime(String startTime,PeriodScrollInfo scrollInfo){
        if(startTime != null) {
            try {
                String[] split = startTime.split(":");
                if (split.length == 2) {
                    scrollInfo.startHour = Integer.parseInt(split[0]);
                    scrollInfo.startMinute = Integer.parseInt(split[1]);
                } else {
                    scrollInfo.startHour = 0;
                    scrollInfo.startMinute = 0;
                }
            } catch (Exception e) {
                scrollInfo.startHour = 0;
                scrollInfo.startMinute = 0;
            }
        }
    }

    /**
     * Builds an equality rule matching #event_name against the one given name.
     */
    public static Object buildEventNameRule(String eventName) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("calcuSymbol","C00");
        jsonObject.put("columnName","#event_name");
        jsonObject.put("columnType","varchar");
        JSONArray ftvArray = new JSONArray();
        ftvArray.put(eventName);
        jsonObject.put("ftv",ftvArray);
        return new EQRule(jsonObject);
    }

    /**
     * Formats as yyyy-MM-dd HH:mm:ss only when debug logging is on and the timestamp is positive;
     * otherwise it returns the raw number as text, so 0 becomes 0.
     */
    public static String getLogFormatTime(long timestamp){
        if(StrategyLogger.debugEnabled && timestamp > 0){
            return TimeUtil.formatDate(new Date(timestamp), "yyyy-MM-dd HH:mm:ss", null);
        }else {
            return timestamp + "";
        }
    }

    /**
     * True for null or for any object whose text form is empty, such as an empty string.
     */
    public static boolean isEmpty(Object object){
        return object == null || object.toString().length() == 0;
    }

    /**
     * Also true for JSONObject.NULL and for the string null in any case, since both print as null.
     */
    public static boolean isNull(Object object){
        return object == null || object.toString().equalsIgnoreCase("null");
    }

    /**
     * A Date is returned as-is and timeZone is ignored. Anything else is turned into text and
     * parsed as yyyy-MM-dd HH:mm:ss with the numeric timeZone, which defaults to 0.0 when null.
     * object must be non-null.
     */
    public static long getTimeStampForObj(Object object,Object timeZone){
        double tz = 0.0;
        if(timeZone != null) {
            tz = Double.parseDouble(timeZone.toString());
        }
        if(object instanceof Date){
            return ((Date)object).getTime();
        }else {
            String timeStr = object.toString();
            return TimeUtil.getFormatDate(timeStr,"yyyy-MM-dd HH:mm:ss",tz).getTime();
        }
    }

    /**
     * Only keys[1] is used. A name starting with # is read from facts, and when that gives null or
     * empty text, or the name has no #, the remote client parameter of the same name is returned
     * instead. Fewer than two keys returns null.
     */
    public static Object getColumnValue(Facts facts, String[] keys) {
        if(keys != null && keys.length >= 2){
            String key = keys[1];
            Object value = null;
            if(key.startsWith("#")) {
                value = facts.get(key);
            }
            if(CommonUtils.isEmpty(value)){
                return TDRemoteConfig.getClientParamValueForKey(key);
            }
            return value;
        }
        return null;
    }

    /**
     * Accepts a JSONArray, a List, a JSONObject array or one JSONObject, and converts each
     * JSONObject through jsonToFacts. Other elements are skipped, and any other input, including
     * null, gives an empty list.
     */
    public static List<Facts> getFactList(Object value){
        List<Facts> factsList = new ArrayList<>();
        if(value instanceof JSONArray){
            JSONArray jsonArray = (JSONArray) value;
            for(int i=0;i<jsonArray.length();i++){
                Object object = jsonArray.opt(i);
                if(object instanceof JSONObject){
                    factsList.add(CommonUtils.jsonToFacts((JSONObject) object));
                }
            }
        }else if(value instanceof List){
            List valueList = (List)value;
            for(Object object:valueList){
                if(object instanceof JSONObject){
                    factsList.add(CommonUtils.jsonToFacts((JSONObject) object));
                }
            }
        }else if(value instanceof JSONObject[]){
            JSONObject[] jsonArray = (JSONObject[]) value;
            for (JSONObject object : jsonArray) {
                if (object != null) {
                    factsList.add(CommonUtils.jsonToFacts(object));
                }
            }
        }else if(value instanceof JSONObject){
            JSONObject object = (JSONObject) value;
            factsList.add(CommonUtils.jsonToFacts(object));
        }
        return factsList;
    }

    /**
     * Returns the text forms of the non-null elements of a JSONArray, List or JSONObject array; a
     * single JSONObject or any other type gives an empty list.
     */
    public static List<String> getValueList(Object value){
        List<String> valueList = new ArrayList<>();
        if(value instanceof JSONArray){
            JSONArray jsonArray = (JSONArray) value;
            for(int i=0;i<jsonArray.length();i++){
                Object object = jsonArray.opt(i);
                if(object != null){
                    valueList.add(object.toString());
                }
            }
        }else if(value instanceof List){
            List list = (List)value;
            for(Object object:list){
                if(object != null){
                    valueList.add(object.toString());
                }
            }
        }else if(value instanceof JSONObject[]){
            JSONObject[] jsonArray = (JSONObject[]) value;
            for (JSONObject object : jsonArray) {
                if (object != null) {
                    valueList.add(object.toString());
                }
            }
        }
        return valueList;
    }

    public static boolean isStrategyStop(String appId){
        return SystemConfigManager.getInstance().isStrategyStop(appId, BuildConfig.VERSION_NAME);
    }

    /**
     * Appends a fixed suffix to key before hashing.
     */
    public static String MD5(String key){
        return MessageDigestUtils.calculateMD5(key + "td-strategy");
    }

    /**
     * A taskType of 2 or 3 is a test task; 3 also satisfies isChannelTestTask.
     */
    public static boolean isTestTask(int taskType) {
        return taskType == 2 || taskType == 3;
    }

    public static boolean isChannelTestTask(int taskType){
        return taskType == 3;
    }

    /**
     * True when #type is track and #first_check_id is missing or empty, since optString returns an
     * empty string for absent keys.
     */
    public static boolean isCommonEvent(JSONObject track) {
        String type = track.optString("#type");
        String firstCheckId = track.optString("#first_check_id");
        if (TextUtils.equals(type, "track") && TextUtils.isEmpty(firstCheckId)) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * Converts a count of units to milliseconds, casting to long first so large counts do not
     * overflow int. For example, 30 days is 30 × 86,400,000 = 2,592,000,000 ms, above
     * Integer.MAX_VALUE. A null unit, or any unit other than week, day, hour or minute, gives 0.
     */
    public static long getTimeStampMillis(int time,TimeCycleUnit cycleUnit) {
        if(cycleUnit == null){
            return 0;
        }
        if(cycleUnit == TimeCycleUnit.WEEK){
            return (long) time * 7 * 24 * 60 * 60 * 1000L;
        }else if(cycleUnit == TimeCycleUnit.DAY){
            return (long) time * 24 * 60 * 60 * 1000L;
        }else if(cycleUnit == TimeCycleUnit.HOUR){
            return (long) time * 60 * 60 * 1000L;
        }else if(cycleUnit == TimeCycleUnit.MINUTE){
            return (long) time * 60 * 1000L;
        }else {
            return 0;
        }
    }

    /**
     * True if any element of rccFactParams is in checkString; a null for either list, or an empty
     * list, gives false.
     */
    public static boolean findTargetList(List<String> rccFactParams,List<String> checkString){
        if(rccFactParams == null || checkString == null){
            return false;
        }
        for(String value: rccFactParams){
            if(checkString.contains(value)){
                return true;
            }
        }
        return false;
    }
}
