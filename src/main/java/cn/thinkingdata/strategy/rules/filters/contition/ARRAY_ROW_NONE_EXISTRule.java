/*
 * Variant of the array-row rule that passes only when no row object satisfies the sub-filters. It
 * reuses the parent's filter parsing and replaces only the per-row check.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.Action;
import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.annotation.Rule;
import cn.thinkingdata.strategy.rules.api.Facts;
import cn.thinkingdata.strategy.rules.support.composite.CompositeRule;

import java.util.List;

import org.json.JSONObject;

/**
 * 功能说明:所以对象不满足
 */
@Rule(name = "C23", description = "没有对象满足")
public class ARRAY_ROW_NONE_EXISTRule extends ARRAY_ROW_EXIST_INCLUDERule {

    public ARRAY_ROW_NONE_EXISTRule(JSONObject jsonObject, double zoneOffset) {
        super(jsonObject, zoneOffset);
    }

    @Condition
    @Override
    public boolean when(Facts facts) {
        return isCondition(facts);
    }


    @Override
    public boolean isRowTypeCondition(CompositeRule subCompositeRule, List<Facts> rows, Object zone_offset) {
        // If no rule was built the result is false, not true, even though no row could match.
        if (subCompositeRule == null) {
            return false;
        }
        // Stops with false at the first matching row; an empty row list returns true.
        for (Facts rowFacts : rows) {
            rowFacts.put("#zone_offset", zone_offset);
            boolean matched = subCompositeRule.evaluate(rowFacts);
            if (matched) {
                return false;
            }
        }
        return true;
    }

    @Override
    @Action
    public void then(Facts facts) {

    }

}
