/*
 * Matches when the fact named by columnName is null or absent, and logs the outcome. when reads
 * the fact itself because isCondition returns false for a null value before executeWhen runs.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.Action;
import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.annotation.Rule;
import cn.thinkingdata.strategy.rules.api.Facts;
import cn.thinkingdata.strategy.utils.StrategyLogger;

import org.json.JSONObject;

@Rule(name = "C05", description = "无值")
public class NULLRule extends PropertiesRule {
    public NULLRule(JSONObject ruleJson) {
        super(ruleJson);
    }

    @Condition
    public boolean when(Facts facts) {
        try {
            Object value = facts.get(columnName);
            boolean result = false;
            if (value == null) {
                result = true;
            }
            StrategyLogger.logInfo("CalcuSymbol：" + symbol + " ColumnName：" + columnName + " Value：" + value + " Ftv:" + ftv.toString() + " Result：" + result);

            return result;
        } catch (Exception e) {
            // A failed lookup or log call is printed and reported as false.
            e.printStackTrace();
        }
        return false;
    }


    @Override
    public boolean executeWhen(Object value, Facts facts) {
        // when does not call this method. If it were called, it would always report no match.
        return false;
    }

    @Action
    public void then(Facts facts) {
    }



}
