/*
 * Picks one element of a string-array property by position and tests it with a nested filter built
 * from the configuration. `ftv` must hold exactly three entries: a position counted from 1
 * (negative counts from the end), a comparison symbol, and a string holding a JSON array of
 * values. These become a varchar filter over a one-entry context, created by `RuleFactory` and run
 * in a `UnitRuleGroup`. A problem at any step returns false.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.RuleInfo;
import cn.thinkingdata.strategy.rules.annotation.RuleThen;
import cn.thinkingdata.strategy.rules.annotation.RuleWhen;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.rules.filters.factory.RuleFactory;
import cn.thinkingdata.strategy.rules.support.composite.UnitRuleGroup;
import cn.thinkingdata.strategy.utils.RuleUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@RuleInfo(name = "C17", description = "元素位置")

public class ARRAY_ITEM_POSRule extends PropertiesRule {

    /**
     * Key under which the picked element is placed in the fresh context; the nested filter's
     * column name must be the same string.
     */
    private static final String ARRAY_COLUM_NAME = "array_column_name";
    /**
     * Passed to `RuleFactory` so the nested filter gets the same offset.
     */
    private final double zoneOffset;

    public ARRAY_ITEM_POSRule(JSONObject jsonObject, double zoneOffset) {
        super(jsonObject);
        this.zoneOffset = zoneOffset;
    }

    @Override
    public boolean executeWhen(Object value, RuleContext data) {
        if ("array(varchar)".equals(this.columnType)) {
            if (ftv.size() != 3) {
                return false;
            }
            int pos = Integer.parseInt(ftv.get(0).toString());
            // Position 0 is rejected because neither counting direction uses it.
            if (pos == 0) {
                return false;
            }
            ArrayList<String> list = RuleUtils.toStringList(value);

            // Bounds check for both directions: with 3 elements, 4 and -4 both give false.
            if (list.size() < Math.abs(pos)) {
                return false;
            }

            String posValue;

            // For [a, b, c], position 1 picks a and position -1 picks index 3 - 1 = 2, which is c.
            if (pos >= 1) {
                posValue = list.get(pos - 1);
            } else {
                posValue = list.get(list.size() + pos);
            }

            // The new context holds only the picked element, so the nested filter sees no other
            // properties.
            RuleContext ruleContext = new RuleContext();
            ruleContext.put(ARRAY_COLUM_NAME, posValue);

            String calcuSymbol = (String) ftv.get(1);
            JSONArray json = null;
            try {
                // The third entry must be a string containing a JSON array; if parsing fails,
                // `json` stays null and the rule fails.
                json = new JSONArray((String) ftv.get(2));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (json == null) {
                return false;
            }

            // Must match `ARRAY_COLUM_NAME`, or the nested filter would look up a key the context
            // lacks.
            String columnName = "array_column_name";

            JSONObject filterJson = new JSONObject();
            try {
                filterJson.put("calcuSymbol", calcuSymbol);
                filterJson.put("columnName", columnName);
                filterJson.put("columnType", "varchar");
                filterJson.put("ftv", json);
            } catch (JSONException e) {
                e.printStackTrace();
                filterJson = null;
            }
            if (filterJson == null) {
                return false;
            }
            Object filterRule = RuleFactory.createFilterRule(filterJson, zoneOffset);

            // A null result means no filter could be built from the symbol and values, so the
            // element fails.
            if (filterRule == null) {
                return false;
            }
            UnitRuleGroup ruleGroup = new UnitRuleGroup();
            ruleGroup.addRule(filterRule);
            return ruleGroup.evaluate(ruleContext);
        }
        return false;
    }

    @RuleWhen
    public boolean when(RuleContext data) {
        return isCondition(data);
    }

    @RuleThen
    public void then(RuleContext data) {
    }
}
