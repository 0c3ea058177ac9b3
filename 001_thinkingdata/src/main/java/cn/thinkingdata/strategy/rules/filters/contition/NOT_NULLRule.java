/*
 * Matches whenever the property has a value, of any type and whatever ftv holds.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.RuleThen;
import cn.thinkingdata.strategy.rules.annotation.RuleWhen;
import cn.thinkingdata.strategy.rules.annotation.RuleInfo;
import cn.thinkingdata.strategy.rules.api.RuleContext;

import org.json.JSONObject;

/**
 * @description： 有值
 */
@RuleInfo(name = "C04", description = "有值")
public class NOT_NULLRule extends PropertiesRule {
    public NOT_NULLRule(JSONObject rule) {
        super(rule);
    }

    @RuleWhen
    public boolean when(RuleContext context) {
        return isCondition(context);
    }

    @RuleThen
    public void then(RuleContext context) {
    }

    @Override
    public boolean executeWhen(Object value, RuleContext context) {
        // Reached only for a non-null value, because isCondition handles null itself. A null value
        // still passes there if the column name contains "#".
        return true;
    }
}
