/*
 * Passes when a string-array property contains at least one of the configured `ftv` values.
 * `executeWhen` accepts only the "array(varchar)" column type and returns false for any other.
 * `when()` hands off to the inherited `isCondition`.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.RuleInfo;
import cn.thinkingdata.strategy.rules.annotation.RuleThen;
import cn.thinkingdata.strategy.rules.annotation.RuleWhen;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.utils.RuleUtils;

import java.util.List;

import org.json.JSONObject;

@RuleInfo(name = "C15", description = "存在元素")
public class ARRAY_INCLUDE_ITEMRule extends PropertiesRule {

    public ARRAY_INCLUDE_ITEMRule(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public boolean executeWhen(Object value, RuleContext data) {
        if ("array(varchar)".equals(this.columnType)) {
            List<String> list = RuleUtils.toStringList(value);
            return isArrayVarCondition(list);
        }
        return false;
    }

    /**
     * Items are compared by their string form, so an `ftv` entry 3 matches the element "3". An
     * empty `ftv` gives false. The negating subclass overrides only this method.
     */
    public boolean isArrayVarCondition(List<String> list) {
        for (Object item : ftv) {
            if (list.contains(item.toString()))
                return true;
        }
        return false;
    }

    @RuleWhen
    public boolean when(RuleContext data) {
        return isCondition(data);
    }

    @RuleThen
    public void then(RuleContext data) {

    }

}
