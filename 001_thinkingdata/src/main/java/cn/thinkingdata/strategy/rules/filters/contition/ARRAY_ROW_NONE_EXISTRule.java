/*
 * Passes when no row object of an "array_row" property satisfies the nested filters. It reuses the
 * parent's row conversion and group building, and overrides only `isRowTypeCondition`.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.RuleInfo;
import cn.thinkingdata.strategy.rules.annotation.RuleThen;
import cn.thinkingdata.strategy.rules.annotation.RuleWhen;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.rules.support.composite.CompositeRule;

import java.util.List;

import org.json.JSONObject;

@RuleInfo(name = "C23", description = "没有对象满足")
public class ARRAY_ROW_NONE_EXISTRule extends ARRAY_ROW_EXIST_INCLUDERule {

    public ARRAY_ROW_NONE_EXISTRule(JSONObject jsonObject, double zoneOffset) {
        super(jsonObject, zoneOffset);
    }

    @Override
    public boolean isRowTypeCondition(CompositeRule compositeRule, List<RuleContext> propertiesList, Object zoneOffset) {
        // A null group fails rather than passing because no row could match.
        if (compositeRule == null) {
            // ToDo 待提示 条件不正确
            return false;
        }
        // The first matching row ends with false; an empty row list passes.
        for (RuleContext ruleContext : propertiesList) {
            ruleContext.put("#zone_offset", zoneOffset);
            if (compositeRule.evaluate(ruleContext))
                return false;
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
