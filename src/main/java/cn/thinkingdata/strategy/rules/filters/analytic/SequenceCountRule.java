/*
 * Event-sequence counting rule whose condition always returns false, so it never fires whatever
 * the facts hold.
 */
package cn.thinkingdata.strategy.rules.filters.analytic;

import cn.thinkingdata.strategy.core.trigger.BaseTrigger;
import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.api.Facts;

import org.json.JSONObject;

/**
 * 事件序列
 */
public class SequenceCountRule extends AbstractCountRule {

    public SequenceCountRule(JSONObject jsonObject, BaseTrigger trigger){
        super(jsonObject, trigger);
    }

    @Condition
    public boolean when(Facts facts){
        return false;
    }
}
