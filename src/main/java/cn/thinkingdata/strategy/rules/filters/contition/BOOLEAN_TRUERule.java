/*
 * Passes when a boolean-typed property is true, with the value read through the shared isCondition
 * flow.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.Action;
import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.annotation.Rule;
import cn.thinkingdata.strategy.rules.api.Facts;

import org.json.JSONObject;

@Rule(name = "C09", description = "为真")
public class BOOLEAN_TRUERule extends PropertiesRule {


    public BOOLEAN_TRUERule(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Condition
    public boolean when(Facts facts) {
        return isCondition(facts);
    }

    @Override
    public boolean executeWhen(Object fact, Facts facts) {
        if ("boolean".equals(columnType)) {
            // Only the text "true", in any letter case, passes; "1", "yes" and any other text
            // fail. Other column types never match.
            return Boolean.parseBoolean(fact.toString());
        }
        return false;
    }

    @Action
    public void then(Facts facts) {

    }


}
