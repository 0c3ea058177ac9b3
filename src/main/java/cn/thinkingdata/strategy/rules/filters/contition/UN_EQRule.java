/*
 * Matches when a property value equals none of the ftv values, comparing as string, int, long,
 * double or BigDecimal depending on columnType; an unrecognised type never matches.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import android.text.TextUtils;

import cn.thinkingdata.strategy.rules.annotation.Action;
import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.annotation.Rule;
import cn.thinkingdata.strategy.rules.api.Facts;

import java.math.BigDecimal;

import org.json.JSONObject;

@Rule(name = "C01", description = "不等于")
public class UN_EQRule extends PropertiesRule {
    public UN_EQRule(JSONObject ruleJson) {
        super(ruleJson);
    }

    @Condition
    public boolean when(Facts facts) {
        return isCondition(facts);
    }

    @Override
    public boolean executeWhen(Object factPropertyValue, Facts facts) {
        // String comparison is exact and case-sensitive; an empty ftv list makes every value of a
        // recognised type match.
        if ("varchar".equals(columnType)) {
            String val = factPropertyValue.toString();
            boolean isContains = false;
            for (Object o: ftv) {
                String it = o.toString();
                if (TextUtils.equals(val, it)) {
                    isContains = true;
                    break;
                }
            }
            return !isContains;
        } else if ("integer".equals(columnType)) {
            // Unparseable numbers throw NumberFormatException out of this method rather than
            // returning false.
            int val = Integer.parseInt(factPropertyValue.toString());
            boolean isContains = false;
            for (Object o: ftv) {
                int it = Integer.parseInt(o.toString());
                if (val == it) {
                    isContains = true;
                    break;
                }
            }
            return !isContains;
        } else if ("bigint".equals(columnType)) {
            // Parsed as long, so values beyond int range, such as 3000000000, still compare.
            long val = Long.parseLong(factPropertyValue.toString());
            boolean isContains = false;
            for (Object o: ftv) {
                long it = Long.parseLong(o.toString());
                if (val == it) {
                    isContains = true;
                    break;
                }
            }
            return !isContains;
        } else if ("double".equals(columnType)) {
            double val = Double.parseDouble(factPropertyValue.toString());
            boolean isContains = false;
            for (Object o: ftv) {
                double it = Double.parseDouble(o.toString());
                // Values are compared after parsing, so "1" and "1.0" count as equal.
                if (val == it) {
                    isContains = true;
                    break;
                }
            }
            return !isContains;
        } else if ("decimal".equals(columnType)) {
            // The decimal branch casts the fact value directly, so it must already be a
            // BigDecimal; a String would throw ClassCastException.
            BigDecimal val = (BigDecimal) factPropertyValue;
            boolean isContains = false;
            for (Object o: ftv) {
                BigDecimal it = BigDecimal.valueOf(Double.parseDouble(o.toString()));
                // compareTo ignores scale: a value of 2.50 equals an ftv entry "2.5" converted
                // through BigDecimal.valueOf(double).
                if (val.compareTo(it) == 0) {
                    isContains = true;
                    break;
                }
            }
            return !isContains;
        } else {
            return false;
        }
    }
    @Action
    public void then(Facts facts) {
    }
}
