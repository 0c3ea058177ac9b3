/*
 * "Has value" condition: `executeWhen` accepts whatever value it is given, so the outcome depends
 * entirely on the inherited `isCondition`, which `when()` calls.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.RuleInfo;
import cn.thinkingdata.strategy.rules.annotation.RuleThen;
import cn.thinkingdata.strategy.rules.annotation.RuleWhen;
import cn.thinkingdata.strategy.rules.api.RuleContext;

import org.json.JSONObject;

@RuleInfo(name = "C19", description = "有值")
public class ARRAY_NON_NULLRule extends PropertiesRule {

    public ARRAY_NON_NULLRule(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public boolean executeWhen(Object value, RuleContext data) {
        // True for any value, including an empty array.
        return true;
    }

    @RuleWhen
    public boolean when(RuleContext data) {
      return isCondition(data);
    }

    @RuleThen
    public void then(RuleContext data) {

    }

}
