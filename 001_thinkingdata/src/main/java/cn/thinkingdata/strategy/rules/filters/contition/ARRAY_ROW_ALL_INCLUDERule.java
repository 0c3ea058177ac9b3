/*
 * Requires every row object of an "array_row" property to satisfy the nested filters. It reuses
 * the parent's row conversion, column-name rewriting and group building, and overrides only
 * `isRowTypeCondition`.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.RuleInfo;
import cn.thinkingdata.strategy.rules.annotation.RuleThen;
import cn.thinkingdata.strategy.rules.annotation.RuleWhen;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.rules.support.composite.CompositeRule;

import java.util.List;

import org.json.JSONObject;

@RuleInfo(name = "C24", description = "全部对象满足")
public class ARRAY_ROW_ALL_INCLUDERule extends ARRAY_ROW_EXIST_INCLUDERule {

    public ARRAY_ROW_ALL_INCLUDERule(JSONObject jsonObject, double zoneOffset) {
        super(jsonObject, zoneOffset);
    }

    @Override
    public boolean isRowTypeCondition(CompositeRule compositeRule, List<RuleContext> propertiesList, Object zoneOffset) {
        // With no built rule group the condition fails instead of passing for every row.
        if (compositeRule == null) {
            // ToDo 待提示 条件不正确
            return false;
        }
        // Each row first gets the caller's zone offset, then the first failing row ends with
        // false. An empty row list passes, since no row fails.
        for (RuleContext ruleContext : propertiesList) {
            ruleContext.put("#zone_offset", zoneOffset);
            if (!compositeRule.evaluate(ruleContext)) {
                return false;
            }
        }
        return true;
    }

    @RuleWhen
    @Override
    public boolean when(RuleContext data) {
        return isCondition(data);
    }

    @RuleThen
    @Override
    public void then(RuleContext data) {

    }

}
