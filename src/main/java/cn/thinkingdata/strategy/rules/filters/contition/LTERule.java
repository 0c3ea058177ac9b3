/*
 * Tests whether a fact value is less than or equal to the first ftv entry, for integer, bigint,
 * double, decimal and timestamp columns. Any other column type gives false. Further ftv entries
 * are ignored, and any exception becomes false in isCondition.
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

@Rule(name = "C020", description = "小于等于")
public class LTERule extends PropertiesRule {

    /**
     * Passed to TimeUtil.getFormatDate when the ftv bound is parsed. The fact value uses the
     * #zone_offset fact instead.
     */
    private final double zoneOffset;

    public LTERule(JSONObject ruleJson, double zoneOffset) {
        super(ruleJson);
        this.zoneOffset = zoneOffset;
    }

    @Condition
    public boolean when(Facts facts) {
        return isCondition(facts);
    }

    @Override
    public boolean executeWhen(Object value, Facts facts) {
        // With no ftv entries there is no bound, and the rule is false.
        if (ftv.size() > 0) {

            if ("integer".equals(columnType)) {
                int valueInt = Integer.parseInt(value.toString());
                int ftvInt = Integer.parseInt(ftv.get(0).toString());
                return valueInt <= ftvInt;
            } else if ("bigint".equals(columnType)) {
                long valueLong = Long.parseLong(value.toString());
                long ftvLong = Long.parseLong(ftv.get(0).toString());
                return valueLong <= ftvLong;
            } else if ("double".equals(columnType)) {
                double valueDouble = Double.parseDouble(value.toString());
                double ftvDouble = Double.parseDouble(ftv.get(0).toString());
                return valueDouble <= ftvDouble;
            } else if ("decimal".equals(columnType)) {
                // The value must be a BigDecimal. The bound passes through a double, and compareTo
                // ignores scale, so 4.00 counts as less than or equal to "4".
                BigDecimal valueDecimal = (BigDecimal) value;
                BigDecimal ftvDoubleDecimal = BigDecimal.valueOf(Double.parseDouble(ftv.get(0).toString()));
                return valueDecimal.compareTo(ftvDoubleDecimal) <= 0;

            }else if ("timestamp".equals(columnType)) {
                long valueTime = CommonUtils.getTimeStampForObj(value.toString(), facts.get("#zone_offset"));
                // The bound is parsed as yyyy-MM-dd HH:mm:ss with zoneOffset. getTime is called
                // directly, so a null date throws and the rule becomes false.
                long ftvTime = TimeUtil.getFormatDate(ftv.get(0).toString(), "yyyy-MM-dd HH:mm:ss",  zoneOffset).getTime();

                // A zero on either side counts as no match, not as the earliest instant.
                if (valueTime == 0L  || ftvTime == 0L) {
                    return false;
                }
                return valueTime <= ftvTime;
            }
        }
        return false;
    }

    @Action
    public void then(Facts facts) {
    }


}
