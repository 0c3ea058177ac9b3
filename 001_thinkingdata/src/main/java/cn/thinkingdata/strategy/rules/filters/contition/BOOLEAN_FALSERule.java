/*
 * Matches a boolean property only when its value reads as false. The inherited isCondition fetches
 * the value and passes it here; the ftv list is never consulted.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.RuleThen;
import cn.thinkingdata.strategy.rules.annotation.RuleWhen;
import cn.thinkingdata.strategy.rules.annotation.RuleInfo;
import cn.thinkingdata.strategy.rules.api.RuleContext;

import org.json.JSONObject;

/**
 * @description： 为假
 */
@RuleInfo(name = "C10", description = "为假")
public class BOOLEAN_FALSERule extends PropertiesRule {
    public BOOLEAN_FALSERule(JSONObject rule) {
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
            // Boolean.parseBoolean yields true only for the text "true" in any letter case, so any
            // other text, such as "yes" or "1", counts as false and matches.
            boolean curValue = Boolean.parseBoolean(value.toString());
            return curValue == false;
        }
        // Every column type other than boolean fails this rule.
        return false;
    }
}
