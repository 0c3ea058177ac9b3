/*
 * Matches varchar fact values against the first ftv entry used as a regular expression. Other
 * column types, or an empty ftv list, give false.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.Action;
import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.annotation.Rule;
import cn.thinkingdata.strategy.rules.api.Facts;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

@Rule(name = "C11", description = "正则匹配")
public class REGULAR_MATCHRule extends PropertiesRule {

    public REGULAR_MATCHRule(JSONObject ruleJson) {
        super(ruleJson);
    }


    @Condition
    public boolean when(Facts facts) {
        return isCondition(facts);
    }

    @Override
    public boolean executeWhen(Object value, Facts facts) {
        if (ftv.size() > 0 && "varchar".equals(columnType)) {
            String valueStr = value.toString();
            String ftv0 = ftv.get(0).toString();
            // The pattern is compiled case-insensitively on every call. An invalid pattern throws,
            // and isCondition then returns false.
            Pattern p = Pattern.compile(ftv0, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(valueStr);
            // find accepts a match anywhere in the value, so "abc" matches "xxABCyy". Anchor the
            // pattern with ^ and $ to require a whole-value match.
            return m.find();
        }
        return false;
    }

    @Action
    public void then(Facts facts) {
    }


}
