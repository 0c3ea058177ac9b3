/*
 * Tests whether a property equals any one of the configured ftv values, comparing in the form
 * chosen by columnType. isCondition supplies the non-null value and turns any parse or cast
 * exception into a false result. A column type outside the listed ones never matches.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import android.text.TextUtils;

import cn.thinkingdata.strategy.rules.annotation.RuleThen;
import cn.thinkingdata.strategy.rules.annotation.RuleWhen;
import cn.thinkingdata.strategy.rules.annotation.RuleInfo;
import cn.thinkingdata.strategy.rules.api.RuleContext;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * @description： 等于
 */
@RuleInfo(name = "C00", description = "等于")
public class EQRule extends PropertiesRule {
    public EQRule(JSONObject rule) {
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
        // Text, timestamp and array(varchar) columns compare the whole value's string form against
        // each candidate, so timestamps must match character for character, not as instants.
        if ("varchar".equals(columnType) || "timestamp".equals(columnType) || "array(varchar)".equals(columnType)) {
            String curValue = value.toString();
            for (Object val : ftv) {
                if (TextUtils.equals(curValue, val.toString()))
                    return true;
            }
        } else if ("integer".equals(columnType)) {
            // Example: ftv ["3","5"] with value 5 loops past 3 and returns true at 5. A value of
            // "5.0" throws in parseInt, and the rule evaluates false.
            int curValue = Integer.parseInt(value.toString());
            for (Object val : ftv) {
                if (curValue == Integer.parseInt(val.toString()))
                    return true;
            }
        } else if ("bigint".equals(columnType)) {
            long curValue = Long.parseLong(value.toString());
            for (Object val : ftv) {
                if (curValue == Long.parseLong(val.toString()))
                    return true;
            }
        } else if ("double".equals(columnType)) {
            double curValue = Double.parseDouble(value.toString());
            for (Object val : ftv) {
                if (curValue == Double.parseDouble(val.toString()))
                    return true;
            }
        } else if ("decimal".equals(columnType)) {
            // The value must already be a BigDecimal; anything else makes the cast throw. Each
            // candidate goes through a double, and compareTo ignores scale, so 1.50 equals a
            // candidate of "1.5".
            BigDecimal curValue = (BigDecimal) value;
            for (Object val : ftv) {
                BigDecimal sub = BigDecimal.valueOf(Double.parseDouble(val.toString()));
                if (curValue.compareTo(sub)==0)
                    return true;
            }
        } else if ("boolean".equals(columnType)) {
            // Both sides go through parseBoolean, so any text other than "true" reads as false,
            // and "no" equals "0".
            boolean curValue = Boolean.parseBoolean(value.toString());
            for (Object val : ftv) {
                if (curValue == Boolean.parseBoolean(val.toString()))
                    return true;
            }
        }
        return false;
    }
}
