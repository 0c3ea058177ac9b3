/*
 * Base class for the property conditions. The constructor reads the column name, column type,
 * operator symbol and the ftv value list from a rule JSON object. isCondition looks up the fact
 * named by columnName and hands it to the subclass's executeWhen. Subclasses read the protected
 * fields directly.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import android.text.TextUtils;

import cn.thinkingdata.strategy.rules.api.Facts;
import cn.thinkingdata.strategy.utils.StrategyLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PropertiesRule {
    protected JSONObject ruleJson;
    protected String columnName;
    protected String columnType;
    protected String symbol;
    protected List<Object> ftv;

    public PropertiesRule(JSONObject ruleJson) {
        try {
            // A null rule JSON is replaced by an empty object, so the lookups below still run and
            // leave ftv an empty list.
            if (ruleJson == null) {
                this.ruleJson = new JSONObject();
            } else {
                this.ruleJson = ruleJson;
            }
            columnName = this.ruleJson.optString("columnName");
            columnType = this.ruleJson.optString("columnType");
            symbol = this.ruleJson.optString("calcuSymbol");
            ftv = new ArrayList<>();
            JSONArray ftvArr = this.ruleJson.optJSONArray("ftv");
            if (ftvArr != null) {
                for (int i = 0; i < ftvArr.length(); i++) {
                    // Null entries are skipped, and ftv keeps the JSON order.
                    if (ftvArr.get(i) != null) {
                        ftv.add(ftvArr.get(i));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean isPresetProperties(String key) {
        // Any key containing '#' counts as preset, except #account_id and #distinct_id. For
        // example, "#os" gives true, while "#account_id" and "level" give false.
        if (key != null && key.contains("#") && !TextUtils.equals(key, "#account_id") && !TextUtils.equals(key, "#distinct_id")) {
            return true;
        } else {
            return false;
        }
    }

    public abstract boolean executeWhen(Object value, Facts facts);


    public boolean isCondition(Facts facts) {
        try {
            Object value = facts.get(columnName);
            // A missing fact never reaches executeWhen.
            if (value == null) {
                StrategyLogger.logInfo("CalcuSymbol：" + symbol + " Value is null : false");
                return false;
            }
            boolean result = executeWhen(value, facts);
            StrategyLogger.logInfo("CalcuSymbol：" + symbol + " ColumnName：" + columnName + " Value：" + value + " Ftv:" + ftv.toString() + " Result：" + result);
            return result;
        } catch (Exception e) {
            // Lookup, parse and cast exceptions from executeWhen are printed and reported as
            // false.
            e.printStackTrace();
        }
        return false;
    }
}
