/*
 * Negation of the element-inclusion rule: passes when the string array holds none of the `ftv`
 * values. It inherits `executeWhen`, so columns other than "array(varchar)" still give false.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.RuleInfo;
import cn.thinkingdata.strategy.rules.annotation.RuleThen;
import cn.thinkingdata.strategy.rules.annotation.RuleWhen;
import cn.thinkingdata.strategy.rules.api.RuleContext;

import java.util.List;

import org.json.JSONObject;

@RuleInfo(name = "C16", description = "不存在元素")
public class ARRAY_UN_INCLUDE_ITEMRule extends ARRAY_INCLUDE_ITEMRule {

    public ARRAY_UN_INCLUDE_ITEMRule(JSONObject jsonObject) {
        super(jsonObject);
    }

    @RuleWhen
    @Override
    public boolean when(RuleContext data) {
        return isCondition(data);
    }

    @Override
    public boolean isArrayVarCondition(List<String> list) {
        // Compared by string form, like the parent; an empty `ftv` gives true, since nothing is
        // excluded.
        for (Object item : ftv) {
            if (list.contains(item.toString()))
                return false;
        }
        return true;
    }

    @RuleThen
    @Override
    public void then(RuleContext data) {

    }

}
