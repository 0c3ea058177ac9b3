/*
 * Tests whether a fact value is strictly greater than the first ftv entry, for integer, bigint,
 * double and decimal columns. Any other column type, timestamp included, gives false. Extra ftv
 * entries are ignored.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.Action;
import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.annotation.Rule;
import cn.thinkingdata.strategy.rules.api.Facts;

import java.math.BigDecimal;

import org.json.JSONObject;

@Rule(name = "C03", description = "大于")
public class GTRule extends PropertiesRule {

    public GTRule(JSONObject ruleJson) {
        super(ruleJson);
    }

    @Condition
    public boolean when(Facts facts) {
        return isCondition(facts);
    }

    @Override
    public boolean executeWhen(Object value, Facts facts) {

        // An empty ftv list means there is no threshold, so the result is false.
        if (ftv.size() > 0) {
            if ("integer".equals(columnType)) {
                // Both sides are parsed again on every call. A non-numeric value throws
                // NumberFormatException, which isCondition turns into false.
                int valueInt = Integer.parseInt(value.toString());
                int ftvInt = Integer.parseInt(ftv.get(0).toString());
                return valueInt > ftvInt;
            } else if ("bigint".equals(columnType)) {
                long valueLong = Long.parseLong(value.toString());
                long ftvLong = Long.parseLong(ftv.get(0).toString());
                return valueLong > ftvLong;

            } else if ("double".equals(columnType)) {
                double valueDouble = Double.parseDouble(value.toString());
                double ftvDouble = Double.parseDouble(ftv.get(0).toString());
                return valueDouble > ftvDouble;
            } else if ("decimal".equals(columnType)) {
                // The value must be a BigDecimal. The threshold passes through a double first, so
                // 3 against "3.0" compares equal and is not greater.
                BigDecimal valueDecimal = (BigDecimal) value;
                BigDecimal ftvDoubleDecimal = BigDecimal.valueOf(Double.parseDouble(ftv.get(0).toString()));
                return valueDecimal.compareTo(ftvDoubleDecimal) > 0;
            }
        }
        return false;
    }

    @Action
    public void then(Facts facts) {
    }
}
