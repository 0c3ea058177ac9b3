/*
 * Implements the "not equal" condition C01. It returns true only when the property value equals
 * none of the filter values (ftv). The values are compared according to columnType, which can be
 * varchar, integer, bigint, double or decimal. An empty filter list gives true for these types,
 * and any other type gives false.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import android.text.TextUtils;

import cn.thinkingdata.strategy.rules.annotation.RuleInfo;
import cn.thinkingdata.strategy.rules.annotation.RuleThen;
import cn.thinkingdata.strategy.rules.annotation.RuleWhen;
import cn.thinkingdata.strategy.rules.api.RuleContext;

import java.math.BigDecimal;

import org.json.JSONObject;

@RuleInfo(name = "C01", description = "不等于")
public class UN_EQRule extends PropertiesRule {
    public UN_EQRule(JSONObject json) {
        super(json);
    }

    @RuleWhen
    public boolean when(RuleContext ctx) {
        return isCondition(ctx);
    }

    @Override
    public boolean executeWhen(Object value, RuleContext ctx){
        // This flag is set as soon as any filter value matches, and the loop then stops early.
        boolean hasEQ = false;
        if ("varchar".equals(columnType)) {
            String propertyValue = value.toString();
            for (Object filterValue : ftv) {
                // TextUtils.equals treats two nulls as equal, but each toString call here needs a
                // non-null object.
                if (TextUtils.equals(propertyValue, filterValue.toString())) {
                    hasEQ = true;
                    break;
                }
            }
            return !hasEQ;
        } else if ("integer".equals(columnType)) {
            // A value in the numeric branches that does not parse throws NumberFormatException out
            // of executeWhen.
            int propertyValue = Integer.parseInt(value.toString());
            for (Object filterValue : ftv) {
                if (propertyValue == Integer.parseInt(filterValue.toString())) {
                    hasEQ = true;
                    break;
                }
            }
            return !hasEQ;
        } else if ("bigint".equals(columnType)) {
            long propertyValue = Long.parseLong(value.toString());
            for (Object filterValue : ftv) {
                if (propertyValue == Long.parseLong(filterValue.toString())) {
                    hasEQ = true;
                    break;
                }
            }
            return !hasEQ;
        } else if ("double".equals(columnType)) {
            double propertyValue = Double.parseDouble(value.toString());
            for (Object filterValue : ftv) {
                // The doubles are compared exactly, so 0.1 + 0.2 stored as a value does not equal
                // a filter of "0.3".
                if (propertyValue == Double.parseDouble(filterValue.toString())) {
                    hasEQ = true;
                    break;
                }
            }
            return !hasEQ;
        } else if ("decimal".equals(columnType)) {
            // The property must already be a BigDecimal, or the cast throws. Each filter value
            // goes through double into BigDecimal.valueOf. compareTo ignores scale, so 1.0 and
            // 1.00 count as equal.
            BigDecimal propertyValue = (BigDecimal) value;
            for (Object filterValue : ftv) {
                if (propertyValue.compareTo(BigDecimal.valueOf(Double.parseDouble(filterValue.toString()))) == 0) {
                    hasEQ = true;
                    break;
                }
            }
            return !hasEQ;
        }
        // An unsupported column type returns false, not "not equal".
        return false;
    }

    @RuleThen
    public void then(RuleContext ctx) {

    }
}
