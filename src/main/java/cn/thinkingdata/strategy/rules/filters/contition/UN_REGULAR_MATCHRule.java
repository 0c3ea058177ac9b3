/*
 * Matches a varchar property when the first ftv value, used as a case-insensitive regular
 * expression, finds no match anywhere in it.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.Action;
import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.annotation.Rule;
import cn.thinkingdata.strategy.rules.api.Facts;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

@Rule(name = "C12", description = "正则不匹配")
public class UN_REGULAR_MATCHRule extends PropertiesRule {
    public UN_REGULAR_MATCHRule(JSONObject ruleJson) {
        super(ruleJson);
    }

    @Condition
    public boolean when(Facts facts) {
        return isCondition(facts);
    }

    @Override
    public boolean executeWhen(Object factPropertyValue, Facts facts) {
        // Only the first ftv entry is used; with no entries, or with a non-varchar column, the
        // rule fails.
        if (ftv.size() > 0) {
            if ("varchar".equals(columnType)) {
                String val = factPropertyValue.toString();
                String pattern = ftv.get(0).toString();
                Pattern r = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                Matcher m = r.matcher(val);
                // find searches anywhere in the text, so pattern "ab" against "xABy" is found and
                // the rule returns false; an invalid pattern throws PatternSyntaxException.
                return !m.find();
            }
        }
        return false;
    }
    @Action
    public void then(Facts facts) {
    }
}
