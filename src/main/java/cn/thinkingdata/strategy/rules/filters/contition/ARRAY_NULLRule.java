/*
 * "No value" condition: when() reads the column straight from the facts and passes only when it is
 * absent or null, bypassing the shared isCondition flow.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.Action;
import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.annotation.Rule;
import cn.thinkingdata.strategy.rules.api.Facts;
import cn.thinkingdata.strategy.utils.StrategyLogger;

import org.json.JSONObject;

@Rule(name = "C18", description = "无值")
public class ARRAY_NULLRule extends PropertiesRule {

    public ARRAY_NULLRule(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Condition
    public boolean when(Facts facts) {
        try {
            // Reading columnName directly means a missing key and an explicit null both count as
            // no value.
            Object val = facts.get(columnName);
            // 如果数据存在在  fact == null
            boolean result = (val == null);
            StrategyLogger.logInfo("CalcuSymbol："+symbol+" ColumnName："+columnName+" Value："+val+" Ftv:"+ftv.toString()+" Result："+result);
            return result;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The when() here does not call this method; it returns false for any value.
     */
    @Override
    public boolean executeWhen(Object fact, Facts facts) {
        return false;
    }

    @Action
    public void then(Facts facts) {

    }
}
