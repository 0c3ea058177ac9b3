/*
 * Base for the property conditions: it reads a rule's column name, type, symbol and value list
 * from JSON once, then evaluates contexts against them. Subclasses call isCondition, which looks
 * up the column's value. For a null value it decides by the preset check; otherwise it delegates
 * to executeWhen and logs the result. Exceptions thrown by subclass parsing or casting are caught
 * there and become false.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.utils.StrategyLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @description：策略属性规则
 */
public abstract class PropertiesRule {
    /**
     * 字段名
     */
    protected String columnName;
    /**
     * 字段类型
     */
    protected String columnType;
    /**
     * 规则

     */
    protected String symbol;
    /**
     * 属性值
     */
    protected List<Object> ftv;

    /**
     * The rule JSON as given, or an empty object when null was passed, so the opt lookups below
     * still work.
     */
    protected JSONObject ruleJson;

    public PropertiesRule(JSONObject rule) {
        try {
            // A null rule leaves columnName, columnType and symbol as whatever optString returns
            // for missing keys, and leaves ftv empty.
            if (rule == null) {
                ruleJson = new JSONObject();
            } else {
                ruleJson = rule;
            }
            columnName = ruleJson.optString("columnName");
            columnType = ruleJson.optString("columnType");
            symbol = ruleJson.optString("calcuSymbol");
            ftv = new ArrayList<>();

            JSONArray ftvArray = ruleJson.optJSONArray("ftv");
            if (ftvArray != null) {
                for (int i = 0; i < ftvArray.length(); i++) {
                    // Only non-null array entries are kept, and they are kept in order, since
                    // subclasses read ftv by index for bounds.
                    if (ftvArray.get(i) != null) {
                        ftv.add(ftvArray.get(i));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isCondition(RuleContext context) {
        try {
            // A missing column and a null value are handled alike here.
            Object value = context.getValue(columnName);
            // With no value, only a column name containing "#" passes, so such properties count as
            // met when absent.
            if (value == null) {
                boolean isPreset = isPresetProperties(columnName);
                StrategyLogger.logInfo("CalcuSymbol："+symbol + " Value is null and ColumnName：" + columnName+" is Preset: " + isPreset);
                return isPreset;
            } else {
                boolean eqResult = executeWhen(value, context);
                StrategyLogger.logInfo("CalcuSymbol：" + symbol + " ColumnName：" + columnName + " Value：" + value + " Ftv:" + ftv.toString() + " Result：" + eqResult);
                return eqResult;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Receives a non-null value when called from isCondition, and may throw, since isCondition
     * catches any exception.
     */
    public abstract boolean executeWhen(Object value, RuleContext context);

    public boolean isPresetProperties(String key) {
        // A null key is not preset. Any name containing "#" anywhere, such as "#zone_offset", is.
        if (key != null && key.contains("#")) {
            return true;
        }
        return false;
    }
}
