/*
 * Tests whether a fact value is strictly less than the first ftv entry, for integer, bigint,
 * double and decimal columns. Other column types, timestamp among them, give false. Extra ftv
 * entries are ignored.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.Action;
import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.annotation.Rule;
import cn.thinkingdata.strategy.rules.api.Facts;

import java.math.BigDecimal;

import org.json.JSONObject;

@Rule(name = "C02", description = "小于")
public class LTRule extends PropertiesRule {

    public LTRule(JSONObject ruleJson) {
        super(ruleJson);
    }

    @Condition
    public boolean when(Facts facts) {
        return isCondition(facts);
    }

    @Override
    public boolean executeWhen(Object value, Facts facts) {
        // An empty ftv list means there is no bound, so the result is false.
        if (ftv.size() > 0) {
            if ("integer".equals(columnType)) {
                // Integer parsing fails on values beyond int range, such as "3000000000". The
                // exception reaches isCondition, which returns false.
                int valueInt = Integer.parseInt(value.toString());
                int ftvInt = Integer.parseInt(ftv.get(0).toString());
                return valueInt < ftvInt;
            } else if ("bigint".equals(columnType)) {
                long valueLong = Long.parseLong(value.toString());
                long ftvLong = Long.parseLong(ftv.get(0).toString());
                return valueLong < ftvLong;

            } else if ("double".equals(columnType)) {
                double valueDouble = Double.parseDouble(value.toString());
                double ftvDouble = Double.parseDouble(ftv.get(0).toString());
                return valueDouble < ftvDouble;
            } else if ("decimal".equals(columnType)) {
                // Requires a BigDecimal value. The bound passes through a double, so 2 against
                // "2.0" compares equal and is not less.
                BigDecimal valueDecimal = (BigDecimal) value;
                BigDecimal ftvDoubleDecimal = BigDecimal.valueOf(Double.parseDouble(ftv.get(0).toString()));
                return valueDecimal.compareTo(ftvDoubleDecimal) < 0;
            }
        }
        return false;
    }

    @Action
    public void then(Facts facts) {
    }


}
