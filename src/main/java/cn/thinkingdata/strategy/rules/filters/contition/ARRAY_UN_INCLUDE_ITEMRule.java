/*
 * Inverse of ARRAY_INCLUDE_ITEMRule: a string-array property passes only when it holds none of the
 * configured values. It uses the same array(varchar) check and string comparison.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.Action;
import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.annotation.Rule;
import cn.thinkingdata.strategy.rules.api.Facts;

import java.util.List;

import org.json.JSONObject;

@Rule(name = "C16", description = "不存在元素")
public class ARRAY_UN_INCLUDE_ITEMRule extends ARRAY_INCLUDE_ITEMRule {

    public ARRAY_UN_INCLUDE_ITEMRule(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    @Condition
    public boolean when(Facts facts) {
       return isCondition(facts);
    }


    @Override
    public boolean isArrayVarCondition(List<String> strings) {
        // Example: ftv [a, z] gives true against [x, y] and false against [z]; an empty ftv always
        // gives true.
        for (Object tmp : ftv) {
            if (strings.contains(tmp.toString())) {
                return false;
            }
        }
        return true;
    }

    @Override
    @Action
    public void then(Facts facts) {

    }
}
