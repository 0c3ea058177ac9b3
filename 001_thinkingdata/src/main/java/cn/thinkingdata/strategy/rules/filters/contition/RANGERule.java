/*
 * Tests whether a property lies in the closed interval given by ftv elements 0 (lower) and 1
 * (upper). Numeric types are parsed and compared directly. Timestamps are converted to epoch
 * milliseconds, the value with the context's "#zone_offset" and the bounds with the constructor's
 * offset. isCondition supplies the value and maps exceptions to false.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.core.utils.TimeUtil;
import cn.thinkingdata.strategy.rules.annotation.RuleThen;
import cn.thinkingdata.strategy.rules.annotation.RuleWhen;
import cn.thinkingdata.strategy.rules.annotation.RuleInfo;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.utils.RuleUtils;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * @description： 区间
 */
@RuleInfo(name = "C06", description = "区间")
public class RANGERule extends PropertiesRule {
    /**
     * Zone offset applied to both ftv bound strings. It is fixed at construction, separate from
     * the offset the context gives for the value.
     */
    private final double zoneOffset;

    public RANGERule(JSONObject rule, double zoneOffset) {
        super(rule);
        this.zoneOffset = zoneOffset;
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
        // Fewer than two ftv entries leaves the interval undefined, so the rule fails. Entries
        // beyond the second are ignored.
        if (ftv.size() >= 2) {
            if ("integer".equals(columnType)) {
                int curValue = Integer.parseInt(value.toString());
                int lower = Integer.parseInt(ftv.get(0).toString());
                int upper = Integer.parseInt(ftv.get(1).toString());
                // Both ends are inclusive. With ftv [10,20], the values 10 and 20 match and 21
                // does not. If lower exceeds upper, nothing matches.
                return curValue >= lower && curValue <= upper;
            } else if ("bigint".equals(columnType)) {
                long curValue = Long.parseLong(value.toString());
                long lower = Long.parseLong(ftv.get(0).toString());
                long upper = Long.parseLong(ftv.get(1).toString());
                return curValue >= lower && curValue <= upper;
            } else if ("double".equals(columnType)) {
                double curValue = Double.parseDouble(value.toString());
                double lower = Double.parseDouble(ftv.get(0).toString());
                double upper = Double.parseDouble(ftv.get(1).toString());
                return curValue >= lower && curValue <= upper;
            } else if ("decimal".equals(columnType)) {
                // The cast requires a BigDecimal value. Both bounds pass through a double, and
                // compareTo ignores scale, so 5.00 sits inside [5, 6].
                BigDecimal curValue = (BigDecimal) value;
                BigDecimal lower = BigDecimal.valueOf(Double.parseDouble(ftv.get(0).toString()));
                BigDecimal upper = BigDecimal.valueOf(Double.parseDouble(ftv.get(1).toString()));
                return curValue.compareTo(lower) >= 0 && curValue.compareTo(upper) <= 0;
            } else if ("timestamp".equals(columnType)) {
                // Bounds must follow "yyyy-MM-dd HH:mm:ss". The value and the bounds may use
                // different zone offsets, so all three are reduced to epoch milliseconds before
                // comparing.
                long curValue = RuleUtils.parseTime(value.toString(), context.getValue("#zone_offset"));
                long lower = TimeUtil.getFormatDate(ftv.get(0).toString(), "yyyy-MM-dd HH:mm:ss", zoneOffset).getTime();
                long upper = TimeUtil.getFormatDate(ftv.get(1).toString(), "yyyy-MM-dd HH:mm:ss", zoneOffset).getTime();
                // A 0 from any of the three conversions is taken as an unusable time and fails the
                // rule.
                if (curValue == 0 || lower == 0 || upper == 0) {
                    return false;
                } else {
                    return curValue >= lower && curValue <= upper;
                }
            }
        }
        return false;
    }
}
