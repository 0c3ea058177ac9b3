/*
 * Matches whenever the fact named by columnName is present. isCondition returns false for a null
 * value before it ever calls executeWhen.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.Action;
import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.annotation.Rule;
import cn.thinkingdata.strategy.rules.api.Facts;

import org.json.JSONObject;

@Rule(name = "C04", description = "有值")
public class NOT_NULLRule extends PropertiesRule {

    public NOT_NULLRule(JSONObject ruleJson) {
        super(ruleJson);
    }

    @Condition
    public boolean when(Facts facts) {
        return isCondition(facts);
    }

    @Override
    public boolean executeWhen(Object value, Facts facts) {
        // Reaching this point already means the value is non-null. The column type and ftv are not
        // consulted.
        return true;
    }

    @Action
    public void then(Facts facts) {
    }


}
