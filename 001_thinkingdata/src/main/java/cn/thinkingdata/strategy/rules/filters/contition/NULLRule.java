/*
 * Matches when the property is absent or null in the context. It reads the value directly instead
 * of going through isCondition.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.RuleThen;
import cn.thinkingdata.strategy.rules.annotation.RuleWhen;
import cn.thinkingdata.strategy.rules.annotation.RuleInfo;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.utils.StrategyLogger;

import org.json.JSONObject;

/**
 * @description： 无值
 */
@RuleInfo(name = "C05", description = "无值")
public class NULLRule extends PropertiesRule {
    public NULLRule(JSONObject rule) {
        super(rule);
    }

    /**
     * Bypasses isCondition, because that path returns the preset check for null values and would
     * never show null as a match for ordinary columns.
     */
    @RuleWhen
    public boolean when(RuleContext context) {


        try {
            Object value = context.getValue(columnName);
            // A null value matches for any column name, preset or not. Any exception from the
            // lookup is printed and counts as no match.
            boolean result = value == null;
            StrategyLogger.logInfo("CalcuSymbol：" + symbol + " ColumnName：" + columnName + " Value：" + value + " Ftv:" + ftv.toString() + " Result：" + result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @RuleThen
    public void then(RuleContext context) {
    }

    @Override
    public boolean executeWhen(Object value, RuleContext context) {
        return false;
    }
}
