/*
 * Passes when a boolean-typed property is false, with the value read through the shared
 * isCondition flow.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.Action;
import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.annotation.Rule;
import cn.thinkingdata.strategy.rules.api.Facts;

import org.json.JSONObject;

@Rule(name = "C10", description = "为假")
public class BOOLEAN_FALSERule extends PropertiesRule {

    public BOOLEAN_FALSERule(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Condition
    public boolean when(Facts facts) {
       return isCondition(facts);
    }

    @Override
    public boolean executeWhen(Object fact, Facts facts) {
        // Other column types never match.
        if ("boolean".equals(columnType)) {
            // parseBoolean reads the text form, and only "true" in any letter case counts as true,
            // so "false", "0" and "yes" all pass this rule.
            return !Boolean.parseBoolean(fact.toString());
        }
        return false;
    }

    @Action
    public void then(Facts facts) {

    }
}
