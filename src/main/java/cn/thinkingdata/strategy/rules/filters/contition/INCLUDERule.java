/*
 * Matches varchar fact values that contain any ftv entry as a substring. Other column types, and
 * an empty ftv list, give false.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.Action;
import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.annotation.Rule;
import cn.thinkingdata.strategy.rules.api.Facts;

import org.json.JSONObject;

@Rule(name = "C07", description = "包括")
public class INCLUDERule extends PropertiesRule {

    public INCLUDERule(JSONObject ruleJson) {
        super(ruleJson);
    }

    @Condition
    public boolean when(Facts facts) {
        return isCondition(facts);
    }

    @Override
    public boolean executeWhen(Object value, Facts facts) {
        if ("varchar".equals(columnType)) {
            String valueStr = value.toString();
            for (Object obj : ftv) {
                // contains is case-sensitive: "Hello World" includes "World" but not "world". The
                // first entry found ends the loop.
                if (valueStr.contains(obj.toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Action
    public void then(Facts facts) {
    }


}
