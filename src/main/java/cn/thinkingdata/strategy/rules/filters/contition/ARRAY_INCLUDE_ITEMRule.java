/*
 * Passes when a string-array property shares at least one element with the rule's configured
 * values ftv. The shared isCondition flow hands the property value to executeWhen, which turns it
 * into a list of strings and checks membership. The check lives in isArrayVarCondition so that
 * ARRAY_UN_INCLUDE_ITEMRule can invert it.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.Action;
import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.annotation.Rule;
import cn.thinkingdata.strategy.rules.api.Facts;
import cn.thinkingdata.strategy.utils.CommonUtils;

import java.util.List;

import org.json.JSONObject;

@Rule(name = "C15", description = "存在元素")
public class ARRAY_INCLUDE_ITEMRule extends PropertiesRule {

    public ARRAY_INCLUDE_ITEMRule(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Condition
    public boolean when(Facts facts) {
        return isCondition(facts);
    }

    @Override
    public boolean executeWhen(Object fact, Facts facts) {
        // Only columns typed array(varchar) are checked; other types never match.
        if ("array(varchar)".equals(columnType)) {
            List<String> strings = CommonUtils.getValueList(fact);
            return isArrayVarCondition(strings);
        }
        return false;
    }

    public boolean isArrayVarCondition(List<String> strings) {
        boolean include = false;
        // Values are compared by toString, so a configured number 1 matches the element "1".
        // Example: ftv [a, z] against [x, z] gives true. An empty ftv gives false.
        for (Object tmp : ftv) {
            if (strings.contains(tmp.toString())) {
                include = true;
                break;
            }
        }
        return include;
    }

    @Action
    public void then(Facts facts) {

    }
}
