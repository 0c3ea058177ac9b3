/*
 * Tests whether a property is greater than or equal to the first ftv value. Numeric types are
 * parsed and compared directly. Timestamps are converted to epoch milliseconds on both sides, each
 * side using its own zone offset. isCondition supplies the value and maps exceptions to false.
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
 * @description： 大于等于
 */
@RuleInfo(name = "C030", description = "大于等于")
public class GTERule extends PropertiesRule {
    /**
     * Zone offset used to read the ftv bound's date text. It is fixed at construction, apart from
     * the offset the context gives for the property value.
     */
    private final double zoneOffset;

    public GTERule(JSONObject rule, double zoneOffset) {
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
        // An empty ftv list has no bound and never matches. Only element 0 is read; any further
        // elements are ignored.
        if (ftv.size() > 0) {
            if ("integer".equals(columnType)) {
                int curValue = Integer.parseInt(value.toString());
                int dist = Integer.parseInt(ftv.get(0).toString());
                return curValue >= dist;
            } else if ("bigint".equals(columnType)) {
                long curValue = Long.parseLong(value.toString());
                long dist = Long.parseLong(ftv.get(0).toString());
                return curValue >= dist;
            } else if ("double".equals(columnType)) {
                double curValue = Double.parseDouble(value.toString());
                double dist = Double.parseDouble(ftv.get(0).toString());
                return curValue >= dist;
            } else if ("decimal".equals(columnType)) {
                // The cast needs a BigDecimal value. The bound passes through a double, so "2.5"
                // becomes 2.5 and compareTo >= 0 accepts 2.50.
                BigDecimal curValue = (BigDecimal) value;
                BigDecimal dist = BigDecimal.valueOf(Double.parseDouble(ftv.get(0).toString()));
                return curValue.compareTo(dist) >= 0;
            } else if ("timestamp".equals(columnType)) {
                // The property's time is parsed with the context's "#zone_offset". The bound must
                // follow "yyyy-MM-dd HH:mm:ss" and is read with the constructor's offset.
                long curValue = RuleUtils.parseTime(value.toString(), context.getValue("#zone_offset"));
                long dist = TimeUtil.getFormatDate(ftv.get(0).toString(), "yyyy-MM-dd HH:mm:ss", zoneOffset).getTime();
                // A 0 from either conversion is taken as an unusable time and fails the rule
                // rather than being compared as the epoch.
                if (curValue == 0 || dist == 0) {
                    return false;
                } else {
                    return curValue >= dist;
                }
            }
        }
        return false;
    }
}
