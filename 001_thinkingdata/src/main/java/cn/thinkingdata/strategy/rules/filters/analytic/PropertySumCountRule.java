/*
 * Compares a sum of a numeric event property, rather than an event count, against the target. It
 * reuses the parent's `when()` for the period, storage and deletion. `getPropertyCount` reads the
 * current event's amount from a top-level key or from a "parent.child" path into an object or an
 * array of objects. It returns the `Double.MIN_VALUE` sentinel when no number is found, which
 * makes `when()` return false.
 */
package cn.thinkingdata.strategy.rules.filters.analytic;

import android.text.TextUtils;

import cn.thinkingdata.strategy.core.trigger.BaseTrigger;
import cn.thinkingdata.strategy.rules.annotation.RuleInfo;
import cn.thinkingdata.strategy.rules.api.RuleContext;

import org.json.JSONArray;
import org.json.JSONObject;

@RuleInfo(name = "A103", description = "事件属性总和")
public class PropertySumCountRule extends EventCountRule {

    protected String mQuota;
    protected String mUceCalSymbol;

    public PropertySumCountRule(JSONObject object, BaseTrigger triggerRule, String quota, String uceCalSymbol) {
        super(object, triggerRule);
        this.mQuota = quota;
        this.mUceCalSymbol = uceCalSymbol;
    }

    @Override
    public boolean isMeetCondition(double triggerCount, double ruleTargetCount) {
        // Maps four codes to <, >, <= and >=. Any other code returns false, so the rule never
        // passes. A null code throws here, and `when()` catches that as "not met".
        switch (mUceCalSymbol) {
            case "C02":
                return triggerCount < ruleTargetCount;
            case "C03":
                return triggerCount > ruleTargetCount;
            case "C020":
                return triggerCount <= ruleTargetCount;
            case "C030":
                return triggerCount >= ruleTargetCount;
        }
        return false;
    }

    @Override
    public String getQuota() {
        // Only used in the log, e.g. quota "price" with symbol "C03" prints " price-C03".
        return " " + mQuota + "-" + mUceCalSymbol;
    }

    @Override
    public double getPropertyCount(RuleContext data) {
        try {
            // An empty path cannot name a property, so the sentinel is returned.
            if (TextUtils.isEmpty(mQuota)) {
                return Double.MIN_VALUE;
            }
            // Without a dot, the value is read directly. Only boxed Integer, Double, Long or Float
            // count; a string such as "5" gives the sentinel.
            if (TextUtils.indexOf(mQuota, ".") == -1) {
                Object value = data.get(mQuota);
                if (value instanceof Integer || value instanceof Double || value instanceof Long || value instanceof Float) {
                    return Double.parseDouble(value.toString());
                }
                return Double.MIN_VALUE;
            }

            // Splits on a literal dot; paths with more than two parts, like "a.b.c", fall through
            // to the sentinel.
            String[] split = mQuota.split("\\.");
            if (split.length == 2) {
                Object array = data.get(split[0]);
                String key = split[1];
                // For an array, the field is summed over its object elements, skipping non-objects
                // and non-numeric values. For example, [{"n":2},{"n":3.5},{"n":"x"}] gives 5.5. An
                // empty array gives 0.0, not the sentinel.
                if (array instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) array;
                    Object value;
                    double valueSun = 0.0;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Object object = jsonArray.opt(i);
                        if (object instanceof JSONObject) {
                            value = ((JSONObject) object).opt(key);
                            if (value instanceof Integer || value instanceof Double || value instanceof Long || value instanceof Float) {
                                valueSun += Double.parseDouble(value.toString());
                            }
                        } else {
                            continue;
                        }
                    }
                    return valueSun;
                }
                // A single object yields its field only for Integer, Double, Long or Float.
                if (array instanceof JSONObject) {
                    Object value = ((JSONObject) array).opt(key);
                    if (value instanceof Integer || value instanceof Double || value instanceof Long || value instanceof Float) {
                        return Double.parseDouble(value.toString());
                    }
                }
            }


        } catch (Exception e) {
            // nothing
        }
        // Reached by missing paths, wrong types and any caught exception alike.
        return Double.MIN_VALUE;
    }

}
