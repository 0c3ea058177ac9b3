/*
 * Tests whether a fact value is greater than or equal to the first ftv entry, for integer, bigint,
 * double, decimal and timestamp columns. Any other column type gives false. Only ftv[0] is read;
 * further entries are ignored, and exceptions become false in isCondition.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.core.utils.TimeUtil;
import cn.thinkingdata.strategy.rules.annotation.Action;
import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.annotation.Rule;
import cn.thinkingdata.strategy.rules.api.Facts;
import cn.thinkingdata.strategy.utils.CommonUtils;

import java.math.BigDecimal;
import java.util.Date;

import org.json.JSONObject;

@Rule(name = "C030", description = "大于等于")
public class GTERule extends PropertiesRule {

    /**
     * Offset handed to TimeUtil.getFormatDate when the ftv threshold is parsed. The fact value is
     * converted with the #zone_offset fact instead.
     */
    private final double zoneOffset;

    public GTERule(JSONObject ruleJson, double zoneOffset) {
        super(ruleJson);
        this.zoneOffset = zoneOffset;
    }


    @Condition
    public boolean when(Facts facts) {
        return isCondition(facts);
    }

    @Override
    public boolean executeWhen(Object value, Facts facts) {
        // With an empty ftv list there is no threshold, so the rule is false.
        if (ftv.size() > 0) {

            if ("integer".equals(columnType)) {
                int valueInt = Integer.parseInt(value.toString());
                int ftvInt = Integer.parseInt(ftv.get(0).toString());
                return valueInt >= ftvInt;
            } else if ("bigint".equals(columnType)) {
                long valueLong = Long.parseLong(value.toString());
                long ftvLong = Long.parseLong(ftv.get(0).toString());
                return valueLong >= ftvLong;
            } else if ("double".equals(columnType)) {
                double valueDouble = Double.parseDouble(value.toString());
                double ftvDouble = Double.parseDouble(ftv.get(0).toString());
                return valueDouble >= ftvDouble;
            } else if ("decimal".equals(columnType)) {
                // Requires a BigDecimal value. The threshold passes through a double, and
                // compareTo ignores scale, so 2.50 counts as equal to "2.5".
                BigDecimal valueDecimal = (BigDecimal) value;
                BigDecimal ftvDoubleDecimal = BigDecimal.valueOf(Double.parseDouble(ftv.get(0).toString()));
                return valueDecimal.compareTo(ftvDoubleDecimal) >= 0;

            }else if ("timestamp".equals(columnType)) {
                long valueTime = CommonUtils.getTimeStampForObj(value.toString(), facts.get("#zone_offset"));
                long ftvTime = 0L;
                // The threshold text must fit yyyy-MM-dd HH:mm:ss. A parse failure, or a null date
                // at getTime, throws, and isCondition then returns false.
                Date date = TimeUtil.getFormatDate(ftv.get(0).toString(), "yyyy-MM-dd HH:mm:ss", zoneOffset);
                ftvTime = date.getTime();

                // A zero millisecond result on either side is taken as no match instead of being
                // compared.
                if (valueTime == 0L  || ftvTime == 0L) {
                    return false;
                }
                return valueTime >= ftvTime;
            }
        }
        return false;
    }

    @Action
    public void then(Facts facts) {
    }


}
