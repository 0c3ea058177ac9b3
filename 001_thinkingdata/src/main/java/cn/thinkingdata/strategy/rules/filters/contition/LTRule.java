/*
 * Tests whether a numeric property is strictly less than the first ftv value, for integer, bigint,
 * double and decimal columns. isCondition supplies the value, and any parse or cast exception ends
 * as false.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.RuleThen;
import cn.thinkingdata.strategy.rules.annotation.RuleWhen;
import cn.thinkingdata.strategy.rules.annotation.RuleInfo;
import cn.thinkingdata.strategy.rules.api.RuleContext;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * @description： 小于
 */
@RuleInfo(name = "C02", description = "小于")
public class LTRule extends PropertiesRule {
    public LTRule(JSONObject rule) {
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
        // With no ftv entries there is nothing to compare, so the rule fails. Only element 0 is
        // used.
        if (ftv.size() > 0) {
            if ("integer".equals(columnType)) {
                int curValue = Integer.parseInt(value.toString());
                int dist = Integer.parseInt(ftv.get(0).toString());
                return curValue < dist;
            } else if ("bigint".equals(columnType)) {
                long curValue = Long.parseLong(value.toString());
                long dist = Long.parseLong(ftv.get(0).toString());
                return curValue < dist;
            } else if ("double".equals(columnType)) {
                double curValue = Double.parseDouble(value.toString());
                double dist = Double.parseDouble(ftv.get(0).toString());
                return curValue < dist;
            } else if ("decimal".equals(columnType)) {
                // The cast needs a BigDecimal value. The bound "2.5" becomes 2.5 via a double, so
                // a value of 2.50 compares equal and is not less.
                BigDecimal curValue = (BigDecimal) value;
                BigDecimal dist = BigDecimal.valueOf(Double.parseDouble(ftv.get(0).toString()));
                return curValue.compareTo(dist) < 0;
            }
        }
        // Timestamp, text and boolean columns are not handled here and always fail.
        return false;
    }
}
