/*
 * Turns a JSON rule config into a new rule instance, choosing the concrete class from a short
 * string code. createFilterRule switches on "calcuSymbol" to pick a condition rule and forwards
 * zoneOffset to some of them. createAnalyticsRule switches on "analysis" inside the nested
 * "taPropQuota" object to pick an analytic rule, passing the trigger along. Both methods are
 * static, keep no state, and build a fresh object on every call. Callers must check for null and
 * cast the result, since both methods return Object.
 */
package cn.thinkingdata.strategy.rules.filters.factory;

import cn.thinkingdata.strategy.core.trigger.BaseTrigger;
import cn.thinkingdata.strategy.rules.filters.analytic.EventCountRule;
import cn.thinkingdata.strategy.rules.filters.analytic.PropertySumCountRule;
import cn.thinkingdata.strategy.rules.filters.contition.ARRAY_INCLUDE_ITEMRule;
import cn.thinkingdata.strategy.rules.filters.contition.ARRAY_ITEM_POSRule;
import cn.thinkingdata.strategy.rules.filters.contition.ARRAY_NON_NULLRule;
import cn.thinkingdata.strategy.rules.filters.contition.ARRAY_NULLRule;
import cn.thinkingdata.strategy.rules.filters.contition.ARRAY_ROW_ALL_INCLUDERule;
import cn.thinkingdata.strategy.rules.filters.contition.ARRAY_ROW_EXIST_INCLUDERule;
import cn.thinkingdata.strategy.rules.filters.contition.ARRAY_ROW_NONE_EXISTRule;
import cn.thinkingdata.strategy.rules.filters.contition.ARRAY_UN_INCLUDE_ITEMRule;
import cn.thinkingdata.strategy.rules.filters.contition.BOOLEAN_FALSERule;
import cn.thinkingdata.strategy.rules.filters.contition.BOOLEAN_TRUERule;
import cn.thinkingdata.strategy.rules.filters.contition.EQRule;
import cn.thinkingdata.strategy.rules.filters.contition.GTERule;
import cn.thinkingdata.strategy.rules.filters.contition.GTRule;
import cn.thinkingdata.strategy.rules.filters.contition.INCLUDERule;
import cn.thinkingdata.strategy.rules.filters.contition.LTERule;
import cn.thinkingdata.strategy.rules.filters.contition.LTRule;
import cn.thinkingdata.strategy.rules.filters.contition.NOT_NULLRule;
import cn.thinkingdata.strategy.rules.filters.contition.NULLRule;
import cn.thinkingdata.strategy.rules.filters.contition.RANGERule;
import cn.thinkingdata.strategy.rules.filters.contition.REGULAR_MATCHRule;
import cn.thinkingdata.strategy.rules.filters.contition.RELATIVE_CURRENT_TIMERule;
import cn.thinkingdata.strategy.rules.filters.contition.RELATIVE_EVENT_TIMERule;
import cn.thinkingdata.strategy.rules.filters.contition.UN_EQRule;
import cn.thinkingdata.strategy.rules.filters.contition.UN_INCLUDERule;
import cn.thinkingdata.strategy.rules.filters.contition.UN_REGULAR_MATCHRule;

import org.json.JSONObject;

/**
 * Builds rule objects from their JSON config. Callers get Object and must cast it to the concrete
 * type.
 */
public class RuleFactory {

    /**
     * Picks the condition class by calcuSymbol. Only the array-position, array-row, LTE, GTE and
     * range rules receive the zone offset. A null json or an unknown symbol returns null.
     */
    public static Object createFilterRule(JSONObject ruleJson, double zoneOffset) {
        if (ruleJson == null) return null;
        // Stays null unless a case assigns it, so an unmatched symbol, including the empty string
        // from a missing key, falls through to the final return as null rather than throwing.
        Object ruleObject = null;
        String calcuSymbol = ruleJson.optString("calcuSymbol");
        // optString gives "" for a missing key, so the switch never sees null. Labels match
        // exactly: "C020" and "C02" are separate rules, as are "C030" and "C03".
        switch (calcuSymbol) {
            // Each label equals the @Rule name of its class, e.g. C13 for
            // RELATIVE_CURRENT_TIMERule and C12 for UN_REGULAR_MATCHRule.
            case "C13":
                // Each case passes the same ruleJson to the constructor, so the rule reads its own
                // operands from it; the factory itself reads only calcuSymbol.
                ruleObject = new RELATIVE_CURRENT_TIMERule(ruleJson);
                break;
            case "C14":
                ruleObject = new RELATIVE_EVENT_TIMERule(ruleJson);
                break;
            case "C01":
                ruleObject = new UN_EQRule(ruleJson);
                break;
            case "C00":
                ruleObject = new EQRule(ruleJson);
                break;

            case "C05":
                ruleObject = new NULLRule(ruleJson);
                break;
            case "C04":
                ruleObject = new NOT_NULLRule(ruleJson);
                break;
            case "C17":
                // zoneOffset is forwarded unchanged as a double; the factory does no conversion,
                // so it carries whatever unit the caller supplied.
                ruleObject = new ARRAY_ITEM_POSRule(ruleJson, zoneOffset);
                break;
            case "C16":
                ruleObject = new ARRAY_UN_INCLUDE_ITEMRule(ruleJson);
                break;
            case "C15":
                ruleObject = new ARRAY_INCLUDE_ITEMRule(ruleJson);
                break;
            case "C19":
                ruleObject = new ARRAY_NON_NULLRule(ruleJson);
                break;
            case "C18":
                ruleObject = new ARRAY_NULLRule(ruleJson);
                break;
            case "C23":
                ruleObject = new ARRAY_ROW_NONE_EXISTRule(ruleJson, zoneOffset);
                break;
            case "C24":
                ruleObject = new ARRAY_ROW_ALL_INCLUDERule(ruleJson, zoneOffset);
                break;
            case "C22":
                ruleObject = new ARRAY_ROW_EXIST_INCLUDERule(ruleJson, zoneOffset);
                break;
            case "C02":
                // LT here takes only the json, while LTE under "C020" also takes zoneOffset, so
                // swapping a symbol between these cases also means matching the other constructor
                // signature.
                ruleObject = new LTRule(ruleJson);
                break;
            case "C020":
                ruleObject = new LTERule(ruleJson, zoneOffset);
                break;
            case "C03":
                ruleObject = new GTRule(ruleJson);
                break;
            case "C030":
                ruleObject = new GTERule(ruleJson, zoneOffset);
                break;
            case "C06":
                // RANGERule is the only scalar comparison besides LTE and GTE that receives the
                // offset.
                ruleObject = new RANGERule(ruleJson, zoneOffset);
                break;
            case "C07":
                ruleObject = new INCLUDERule(ruleJson);
                break;
            case "C08":
                ruleObject = new UN_INCLUDERule(ruleJson);
                break;
            case "C09":
                ruleObject = new BOOLEAN_TRUERule(ruleJson);
                break;
            case "C10":
                ruleObject = new BOOLEAN_FALSERule(ruleJson);
                break;
            case "C11":
                ruleObject = new REGULAR_MATCHRule(ruleJson);
                break;
            case "C12":
                ruleObject = new UN_REGULAR_MATCHRule(ruleJson);
                break;
            // The empty default leaves ruleObject null; a new symbol needs its own case above, or
            // callers will silently get null for it.
            default:
        }
        return ruleObject;
    }

    /**
     * Picks the analytic rule by taPropQuota.analysis. Returns null when json or taPropQuota is
     * missing, or when analysis is neither A200 nor A103.
     */
    public static Object createAnalyticsRule(JSONObject json, BaseTrigger trigger) {
        // Mirrors createFilterRule: a null json returns null before any field is read.
        if (json == null) return null;
        Object ruleObject = null;

        // optJSONObject yields null both when the key is absent and when its value is not an
        // object; for example "taPropQuota": "A200" as a plain string returns null here.
        JSONObject quotaObject = json.optJSONObject("taPropQuota");
        if (quotaObject == null) return null;

        // A missing "analysis" key gives "", which matches no case and ends in null.
        String analysis = quotaObject.optString("analysis");
        switch (analysis) {
            case "A200":
                // The count rule gets the whole outer json and the trigger, and reads whatever
                // else it needs itself; only the A103 branch extracts strings for its constructor.
                ruleObject = new EventCountRule(json, trigger);
                break;
            case "A103":
                // The comparison symbol comes from the outer json, while quota comes from
                // taPropQuota.
                String calcuSymbol = json.optString("uceCalcuSymbol");
                // A missing "quota" arrives as "" and a missing "uceCalcuSymbol" also as ""; both
                // are passed to the constructor as they are, with no check here.
                String quota = quotaObject.optString("quota");
                ruleObject = new PropertySumCountRule(json, trigger, quota, calcuSymbol);
                break;
            // As in createFilterRule, an unmatched code leaves ruleObject null.
            default:
        }
        // The caller gets an EventCountRule, a PropertySumCountRule or null, and has to tell them
        // apart before casting.
        return ruleObject;
    }

}
