/*
 * Picks one element of a string-array property by position and tests it with a nested filter built
 * from the rule's settings. ftv holds three entries: the position, the sub-filter's operator
 * symbol, and the JSON array text of its values. The chosen element is put into a fresh Facts under a
 * fixed name, and a filter rule is built for that name through RuleFactory. A one-rule group then
 * evaluates it.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.Action;
import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.annotation.Rule;
import cn.thinkingdata.strategy.rules.api.Facts;
import cn.thinkingdata.strategy.rules.filters.factory.RuleFactory;
import cn.thinkingdata.strategy.rules.support.composite.UnitRuleGroup;
import cn.thinkingdata.strategy.utils.CommonUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能说明:元素位置
 */
@Rule(name = "C17", description = "元素位置")
public class ARRAY_ITEM_POSRule extends PropertiesRule {

    /**
     * The fixed fact name the chosen element is stored under; it ties the built sub-filter to the
     * single-entry Facts.
     */
    private static final String ARRAY_COLUM_NAME = "array_column_name";
    /**
     * Passed to RuleFactory so time-based sub-filters are built with the same offset.
     */
    private final double zoneOffset;

    public ARRAY_ITEM_POSRule(JSONObject jsonObject, double zoneOffset) {
        super(jsonObject);
        this.zoneOffset = zoneOffset;
    }

    @Condition
    public boolean when(Facts facts) {
        return isCondition(facts);
    }

    @Override
    public boolean executeWhen(Object fact, Facts facts) {
        if ("array(varchar)".equals(columnType) && ftv.size() == 3) {
            int index = Integer.parseInt(ftv.get(0).toString());
            // Positions are 1-based counting from the start and negative counting from the end; 0
            // names no element.
            if (index == 0) {
                return false;
            }

            List<String> strings = CommonUtils.getValueList(fact);
            // Example: with [a, b, c], position 2 picks b and -1 picks c, while 4 or -4 fails here
            // before any indexing.
            if (strings.size() < Math.abs(index)) {
                return false;
            }
            String element;
            if (index >= 1) {
                element = strings.get(index - 1);
            } else {
                element = strings.get(strings.size() + index);
            }
            Facts colums = new Facts();
            colums.put(ARRAY_COLUM_NAME, element);
            String subSymbol = (String) ftv.get(1);
            JSONArray subFitsJsonArr = null;
            try {
                // Malformed sub-filter text is logged and treated as no match.
                subFitsJsonArr = new JSONArray((String) ftv.get(2));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (subFitsJsonArr == null) {
                return false;
            }
            JSONObject filterRuleJson = CommonUtils.buildArrayPositionRule(subSymbol, ARRAY_COLUM_NAME, subFitsJsonArr);
            if (filterRuleJson == null) {
                return false;
            }
            Object filterRule = RuleFactory.createFilterRule(filterRuleJson, zoneOffset);
            if (filterRule == null) {
                return false;
            }
            // The group is evaluated against colums only, so the sub-filter sees just the chosen
            // element, not the outer facts.
            UnitRuleGroup subCompositeRule = new UnitRuleGroup();
            subCompositeRule.addRule(filterRule);
            return subCompositeRule.evaluate(colums);
        }
        return false;
    }

    @Action
    public void then(Facts facts) {

    }


}
