/*
 * "Has value" condition: executeWhen accepts every value passed to it. Whether the rule passes
 * therefore depends on whether the shared isCondition flow reaches that call at all.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.Action;
import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.annotation.Rule;
import cn.thinkingdata.strategy.rules.api.Facts;

import org.json.JSONObject;

@Rule(name = "C19", description = "有值")
public class ARRAY_NON_NULLRule extends PropertiesRule {

    public ARRAY_NON_NULLRule(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Condition
    public boolean when(Facts facts) {
        return isCondition(facts);
    }

    @Override
    public boolean executeWhen(Object fact, Facts facts) {
        // 如果数据存在在  fact != null
        return true;
    }

    @Action
    public void then(Facts facts) {

    }
}
