/*
 * Matches a varchar property whose text contains any ftv entry as a substring. Other column types
 * never match.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.RuleThen;
import cn.thinkingdata.strategy.rules.annotation.RuleWhen;
import cn.thinkingdata.strategy.rules.annotation.RuleInfo;
import cn.thinkingdata.strategy.rules.api.RuleContext;

import org.json.JSONObject;

/**
 * @description： 包括
 */
@RuleInfo(name = "C07", description = "包括")
public class INCLUDERule extends PropertiesRule {
    public INCLUDERule(JSONObject rule) {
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
        if ("varchar".equals(columnType)) {
            String curValue = value.toString();
            for (Object val : ftv) {
                // The match is case-sensitive. With ftv ["ab","zz"], "cabd" matches on "ab". An
                // empty-string entry matches every value.
                if (curValue.contains(val.toString()))
                    return true;
            }
        }
        return false;


    }
}
