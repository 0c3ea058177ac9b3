/*
 * Matches a varchar property whose text contains none of the ftv values as a substring; other
 * column types never match.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.Action;
import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.annotation.Rule;
import cn.thinkingdata.strategy.rules.api.Facts;

import org.json.JSONObject;

@Rule(name = "C08", description = "不包括")
public class UN_INCLUDERule extends PropertiesRule {
    public UN_INCLUDERule(JSONObject ruleJson) {
        super(ruleJson);
    }

    @Condition
    public boolean when(Facts facts) {
        return isCondition(facts);
    }
    @Override
    public boolean executeWhen(Object factPropertyValue, Facts facts) {
        if ("varchar".equals(columnType)) {
            String val = factPropertyValue.toString();
            boolean isContains = false;
            for (Object o: ftv) {
                String it = o.toString();
                // The substring test is case-sensitive; an empty ftv entry is contained in every
                // string and so fails the rule, while an empty ftv list lets it pass.
                if (val.contains(it)) {
                    isContains = true;
                    break;
                }
            }
            return !isContains;
        }
        return false;
    }
    @Action
    public void then(Facts facts) {
    }
}
