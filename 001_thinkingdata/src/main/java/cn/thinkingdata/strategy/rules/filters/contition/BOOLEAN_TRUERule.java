/*
 * Matches a boolean property only when its value reads as true. The inherited isCondition fetches
 * the value and passes it here; the ftv list is never consulted.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.RuleThen;
import cn.thinkingdata.strategy.rules.annotation.RuleWhen;
import cn.thinkingdata.strategy.rules.annotation.RuleInfo;
import cn.thinkingdata.strategy.rules.api.RuleContext;

import org.json.JSONObject;

/**
 * @description： 为真
 */
@RuleInfo(name = "C09", description = "为真")
public class BOOLEAN_TRUERule extends PropertiesRule {
    public BOOLEAN_TRUERule(JSONObject rule) {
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
        if ("boolean".equals(columnType)) {
            // Boolean.parseBoolean accepts "true" in any letter case, so "TRUE" matches, while
            // "yes" or "1" parse to false and do not.
            boolean curValue = Boolean.parseBoolean(value.toString());
            return curValue == true;
        }
        // Every column type other than boolean fails this rule.
        return false;
    }
}
