/*
 * Sums a numeric event property instead of counting occurrences, then compares the period total
 * with the target using an operator code. mQuota names the property, either as a top-level fact or
 * as "parent.child". For a child inside a JSONArray of objects, the child values of all the
 * objects are added together. The base class's flow of counting, storing and deleting is
 * unchanged; only each event's contribution and the comparison differ.
 */
package cn.thinkingdata.strategy.rules.filters.analytic;

import android.text.TextUtils;

import cn.thinkingdata.strategy.core.trigger.BaseTrigger;
import cn.thinkingdata.strategy.rules.annotation.Rule;
import cn.thinkingdata.strategy.rules.api.Facts;

import org.json.JSONArray;
import org.json.JSONObject;

@Rule(name = "A103",description = "事件属性总和")
public class PropertySumCountRule extends EventCountRule {
    protected String mQuota;
    /**
     * The operator code read by isMeetCondition; getQuota also appends it to the log text.
     */
    protected String mUceCalSymbol;

    public PropertySumCountRule(JSONObject jsonObject, BaseTrigger trigger,String quota, String uceCalSymbol){
        super(jsonObject, trigger);
        mQuota = quota;
        mUceCalSymbol = uceCalSymbol;
    }

    @Override
    public double getPropertyCount(Facts facts) {
        try{
            // Returning Double.MIN_VALUE makes the base when() ignore this event without storing
            // it.
            if(TextUtils.isEmpty(mQuota)){
                return Double.MIN_VALUE;
            }

            // Without a dot, the fact itself must be a boxed Integer, Double, Long or Float;
            // strings and other types fall through to the marker.
            if(TextUtils.indexOf(mQuota, ".") == -1){
                Object val = facts.get(mQuota);
                if(val instanceof Integer || val instanceof Double
                        || val instanceof Long || val instanceof Float) {
                    return Double.parseDouble(val.toString());
                }
            }else{
                String[] fields = mQuota.split("\\.");
                // Only one level of nesting is supported: "a.b" works, but "a.b.c" returns the
                // marker.
                if(fields.length != 2){
                    return Double.MIN_VALUE;
                }
                Object val = facts.get(fields[0]);
                String key = fields[1];

                // Example: items [{"price":2},{"price":3.5},"x"] with quota "items.price" sums to
                // 5.5. Non-object elements and non-numeric values are skipped, and an empty array
                // gives 0.
                if (val instanceof JSONArray) {
                    double sum = 0;
                    JSONArray array = (JSONArray) val;
                    for (int i = 0; i < array.length(); i++) {
                        Object item = array.opt(i);
                        if(item instanceof JSONObject){
                            Object val1 = ((JSONObject) item).opt(key);
                            if(val1 instanceof Integer || val1 instanceof Double
                                    || val1 instanceof Long || val1 instanceof Float){
                                sum += Double.parseDouble(val1.toString());
                            }
                        }
                    }
                    return sum;
                }else if (val instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject)val;
                    Object val1 = jsonObject.opt(key);
                    if(val1 instanceof Integer || val1 instanceof Double
                            || val1 instanceof Long || val1 instanceof Float){
                        return Double.parseDouble(val1.toString());
                    }
                }
            }
        } catch (Exception e) {
            return Double.MIN_VALUE;
        }

        return Double.MIN_VALUE;
    }

    @Override
    public String getQuota() {
        return " "+mQuota+"-"+mUceCalSymbol;
    }

    @Override
    public boolean isMeetCondition(double triggerCount, double targetCount) {
        // C02 means less than, C03 greater than, C020 at most and C030 at least; any other code
        // never matches. Example: a total of 10 against a target of 10 meets only C020 and C030.
        switch (mUceCalSymbol){
            case "C02":
                if(triggerCount < targetCount){
                    return true;
                }
                break;
            case "C03":
                if(triggerCount > targetCount){
                    return true;
                }
                break;
            case "C020":
                if(triggerCount <= targetCount){
                    return true;
                }
                break;
            case "C030":
                if(triggerCount >= targetCount){
                    return true;
                }
                break;
        }
        return false;
    }
}
