/*
 * Matches a varchar property when the regular expression in the first ftv entry occurs anywhere in
 * its text, ignoring letter case. Other column types and an empty ftv never match.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.RuleThen;
import cn.thinkingdata.strategy.rules.annotation.RuleWhen;
import cn.thinkingdata.strategy.rules.annotation.RuleInfo;
import cn.thinkingdata.strategy.rules.api.RuleContext;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * @description： 正则匹配
 */
@RuleInfo(name = "C11", description = "正则匹配")
public class REGULAR_MATCHRule extends PropertiesRule {
    public REGULAR_MATCHRule(JSONObject rule) {
        super(rule);
    }

    @RuleWhen
    public boolean when(RuleContext context) {
        return isCondition(context);
    }

    @RuleThen
    public void then(RuleContext context) {

    }

    @Override
    public boolean executeWhen(Object value, RuleContext context) {
        if (ftv.size() > 0) {
            if ("varchar".equals(columnType)) {
                String curValue = value.toString();
                // The pattern is compiled on each call. find() looks for the pattern anywhere in
                // the text, so "abc" matches "xABCy"; anchors are needed for a whole-value match.
                // An invalid pattern throws, and isCondition turns that into false.
                return Pattern.compile(
                        ftv.get(0).toString(),
                        Pattern.CASE_INSENSITIVE).matcher(curValue).find();

            }
        }
        return false;
    }
}
