/*
 * Implements the "regex does not match" condition C12 for varchar properties. It returns true when
 * the pattern finds no match anywhere in the value. Any other column type, or an empty filter
 * list, gives false.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.RuleInfo;
import cn.thinkingdata.strategy.rules.annotation.RuleThen;
import cn.thinkingdata.strategy.rules.annotation.RuleWhen;
import cn.thinkingdata.strategy.rules.api.RuleContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

@RuleInfo(name = "C12", description = "正则不匹配")
public class UN_REGULAR_MATCHRule extends PropertiesRule {

    public UN_REGULAR_MATCHRule(JSONObject json) {
        super(json);
    }

    @RuleWhen
    public boolean when(RuleContext ctx) {
        return isCondition(ctx);
    }

    @Override
    public boolean executeWhen(Object value, RuleContext ctx){
        if (ftv.size() > 0 && "varchar".equals(columnType)) {

            String propertyValue = value.toString();
            // Only the first filter value is used as the pattern. It is compiled
            // case-insensitively on every call, and an invalid pattern throws
            // PatternSyntaxException.
            Pattern pattern = Pattern.compile(ftv.get(0).toString(), Pattern.CASE_INSENSITIVE);
            Matcher matched = pattern.matcher(propertyValue);
            // find looks for a match anywhere in the value, so the pattern "abc" matches "xABCy"
            // and the rule returns false.
            if (matched.find()) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    @RuleThen
    public void then(RuleContext ctx) {
    }


}
