/*
 * Variant of the array-row rule that passes only when every row object satisfies the sub-filters.
 * It reuses the parent's parsing of the filts configuration and replaces only the per-row check.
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
 * 功能说明:全部对象满足
 */
@Rule(name = "C24", description = "全部对象满足")
public class ARRAY_ROW_ALL_INCLUDERule extends ARRAY_ROW_EXIST_INCLUDERule {

    public ARRAY_ROW_ALL_INCLUDERule(JSONObject jsonObject, double zoneOffset) {
        super(jsonObject, zoneOffset);
    }

   @Override
    @Condition
    public boolean when(Facts facts) {
        return isCondition(facts);
    }


    @Override
    public boolean isRowTypeCondition(CompositeRule subCompositeRule, List<Facts> rows, Object zone_offset) {
        // Parsing failed or produced no rule, so nothing can match.
        if (subCompositeRule == null) {
            return false;
        }
        // Stops at the first failing row. An empty row list returns true, since no row fails.
        for (Facts rowFacts : rows) {
            rowFacts.put("#zone_offset", zone_offset);
            boolean matched = subCompositeRule.evaluate(rowFacts);
            if (!matched) {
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
