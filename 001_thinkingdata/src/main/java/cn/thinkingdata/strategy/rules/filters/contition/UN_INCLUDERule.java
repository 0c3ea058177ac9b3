/*
 * Implements the "does not include" condition C08 for varchar properties. It returns true when no
 * filter value appears as a substring of the property value; any other column type gives false.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.RuleInfo;
import cn.thinkingdata.strategy.rules.annotation.RuleThen;
import cn.thinkingdata.strategy.rules.annotation.RuleWhen;
import cn.thinkingdata.strategy.rules.api.RuleContext;

import org.json.JSONObject;

@RuleInfo(name = "C08", description = "不包括")
public class UN_INCLUDERule extends PropertiesRule {

    public UN_INCLUDERule(JSONObject json) {
        super(json);
    }

    @RuleWhen
    public boolean when(RuleContext ctx) {
        return isCondition(ctx);
    }


    @Override
    public boolean executeWhen(Object value, RuleContext ctx){
        if ("varchar".equals(columnType)) {
            String propertyValue = value.toString();
            boolean has = false;
            for (Object filterValue : ftv) {
                // Matching is case-sensitive. An empty filter string is contained in every string
                // and so forces false, while an empty filter list gives true.
                if (propertyValue.contains(filterValue.toString())) {
                    has = true;
                    break;
                }
            }
            return !has;
        }
        return false;
    }

    @RuleThen
    public void then(RuleContext ctx) {
    }
}
