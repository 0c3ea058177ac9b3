/*
 * Decides whether a fact value equals any of the configured ftv values, and the column type
 * chooses how the two are compared. The inherited isCondition fetches the fact, rejects null and
 * then calls executeWhen here. Any parse or cast exception makes the rule false.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import android.text.TextUtils;

import cn.thinkingdata.strategy.rules.annotation.Action;
import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.annotation.Rule;
import cn.thinkingdata.strategy.rules.api.Facts;

import java.math.BigDecimal;

import org.json.JSONObject;

@Rule(name = "C00", description = "等于")
public class EQRule extends PropertiesRule {

    public EQRule(JSONObject ruleJson) {
        super(ruleJson);
    }

    @Condition
    public boolean when(Facts facts) {
        return isCondition(facts);
    }

    @Override
    public boolean executeWhen(Object value, Facts facts) {

        // String-typed columns, timestamp included, compare the text exactly. So "07" does not
        // equal "7" here, though under the integer branch it would.
        if ("varchar".equals(columnType) || "timestamp".equals(columnType) || "array(varchar)".equals(columnType)) {
            String valueStr = value.toString();
            // One matching ftv entry is enough. An empty ftv list, or a column type not listed
            // below, falls through to false.
            for (Object obj : ftv) {
                if (TextUtils.equals(valueStr, obj.toString())) {
                    return true;
                }
            }
        } else if ("integer".equals(columnType)) {
            int valueInt = Integer.parseInt(value.toString());
            for (Object obj : ftv) {
                if (valueInt == Integer.parseInt(obj.toString())) {
                    return true;
                }
            }
        } else if ("bigint".equals(columnType)) {
            long valueLong = Long.parseLong(value.toString());
            for (Object obj : ftv) {
                if (valueLong == Long.parseLong(obj.toString())) {
                    return true;
                }
            }
        } else if ("double".equals(columnType)) {
            double valueDouble = Double.parseDouble(value.toString());
            for (Object obj : ftv) {
                if (valueDouble == Double.parseDouble(obj.toString())) {
                    return true;
                }
            }
        } else if ("decimal".equals(columnType)) {
            // The value must already be a BigDecimal, or the cast throws. Each ftv entry is parsed
            // as a double and passed to BigDecimal.valueOf, and compareTo ignores scale, so 1.50
            // equals 1.5.
            BigDecimal valueDecimal = (BigDecimal) value;
            for (Object obj : ftv) {
                if (valueDecimal.compareTo(BigDecimal.valueOf(Double.parseDouble(obj.toString()))) == 0) {
                    return true;
                }
            }

        } else if ("boolean".equals(columnType)) {
            // Boolean.parseBoolean gives true only for "true", in any letter case; every other
            // text parses as false.
            boolean valueBoolean = Boolean.parseBoolean(value.toString());
            for (Object obj : ftv) {
                if (valueBoolean == Boolean.parseBoolean(obj.toString())) {
                    return true;
                }
            }

        }
        return false;
    }

    @Action
    public void then(Facts facts) {
    }



}
