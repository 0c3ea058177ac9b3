/*
 * Tests whether a fact value lies within the closed range set by the first two ftv entries, lower
 * bound first. It covers integer, bigint, double, decimal and timestamp columns, and other types
 * give false. The inherited isCondition supplies the non-null value and turns exceptions into
 * false.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.core.utils.TimeUtil;
import cn.thinkingdata.strategy.rules.annotation.Action;
import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.annotation.Rule;
import cn.thinkingdata.strategy.rules.api.Facts;
import cn.thinkingdata.strategy.utils.CommonUtils;

import java.math.BigDecimal;

import org.json.JSONObject;

@Rule(name = "C06", description = "区间")
public class RANGERule extends PropertiesRule {

    /**
     * Offset passed to TimeUtil.getFormatDate for both ftv bounds. The fact value is converted
     * with the #zone_offset fact instead.
     */
    private final double zoneOffset;

    public RANGERule(JSONObject ruleJson, double zoneOffset) {
        super(ruleJson);
        this.zoneOffset = zoneOffset;
    }

    @Condition
    public boolean when(Facts facts) {
        return isCondition(facts);
    }

    @Override
    public boolean executeWhen(Object value, Facts facts) {
        // Fewer than two ftv entries gives false, and entries past the second are ignored.
        if (ftv.size() >= 2) {

            if ("integer".equals(columnType)) {
                int valueInt = Integer.parseInt(value.toString());
                int ftvIntLeft = Integer.parseInt(ftv.get(0).toString());
                int ftvIntRight = Integer.parseInt(ftv.get(1).toString());
                // Both ends are inclusive: with ftv ["10","20"], 10 and 20 match and 21 does not.
                // The bounds are not reordered, so ["20","10"] matches nothing.
                return valueInt >= ftvIntLeft && valueInt <= ftvIntRight;
            } else if ("bigint".equals(columnType)) {
                long valueLong = Long.parseLong(value.toString());
                long ftvLongLeft = Long.parseLong(ftv.get(0).toString());
                long ftvLongRight = Long.parseLong(ftv.get(1).toString());
                return valueLong >= ftvLongLeft && valueLong <= ftvLongRight;
            } else if ("double".equals(columnType)) {
                double valueDouble = Double.parseDouble(value.toString());
                double ftvDoubleLeft = Double.parseDouble(ftv.get(0).toString());
                double ftvDoubleRight = Double.parseDouble(ftv.get(1).toString());
                return valueDouble >= ftvDoubleLeft && valueDouble <= ftvDoubleRight;
            } else if ("decimal".equals(columnType)) {
                // The value must be a BigDecimal. The bounds pass through a double, and compareTo
                // ignores scale, so 1.50 lies on a bound of "1.5".
                BigDecimal valueDecimal = (BigDecimal) value;
                BigDecimal ftvDoubleDecimalLeft = BigDecimal.valueOf(Double.parseDouble(ftv.get(0).toString()));
                BigDecimal ftvDoubleDecimalRight = BigDecimal.valueOf(Double.parseDouble(ftv.get(1).toString()));
                return (valueDecimal.compareTo(ftvDoubleDecimalLeft) >= 0 && valueDecimal.compareTo(ftvDoubleDecimalRight) <= 0);

            }else if ("timestamp".equals(columnType)) {
                long valueTime = CommonUtils.getTimeStampForObj(value.toString(), facts.get("#zone_offset"));
                // Both bounds must fit yyyy-MM-dd HH:mm:ss. A null date from parsing throws at
                // getTime, and the rule becomes false.
                long ftvLeftTime = TimeUtil.getFormatDate(ftv.get(0).toString(), "yyyy-MM-dd HH:mm:ss",  zoneOffset).getTime();
                long ftvRightTime = TimeUtil.getFormatDate(ftv.get(1).toString(), "yyyy-MM-dd HH:mm:ss", zoneOffset).getTime();

                // A zero in any of the three times is treated as no match.
                if (valueTime == 0L  || ftvLeftTime == 0L || ftvRightTime ==0L ) {
                    return false;
                }
                return valueTime >= ftvLeftTime && valueTime <= ftvRightTime;
            }
        }
        return false;
    }

    @Action
    public void then(Facts facts) {
    }


}
