/*
 * "No value" condition: `when()` does not use `isCondition`. It passes exactly when
 * `data.get(columnName)` returns null, and logs the symbol, column, value, `ftv` and result.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.RuleInfo;
import cn.thinkingdata.strategy.rules.annotation.RuleThen;
import cn.thinkingdata.strategy.rules.annotation.RuleWhen;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.utils.StrategyLogger;

import org.json.JSONObject;

@RuleInfo(name = "C18", description = "无值")
public class ARRAY_NULLRule extends PropertiesRule {

    public ARRAY_NULLRule(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public boolean executeWhen(Object value, RuleContext data) {
        // `when()` here does not call this; it rejects any value.
        return false;
    }

    @RuleWhen
    public boolean when(RuleContext data) {
        String tag = "CalcuSymbol：";
        try {
            Object value = data.get(this.columnName);
            // Only null counts as "no value"; an empty array is not null and fails.
            boolean condition = (value == null);
            StrategyLogger.logInfo(tag + symbol + " ColumnName：" + this.columnName + " Value："
                    + value + " Ftv:" + this.ftv.toString() + " Result：" + condition);
            return condition;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @RuleThen
    public void then(RuleContext data) {

    }

}
