/*
 * Count-based trigger that passes each event through the inherited activation rules and uses the
 * inherited period unchanged. Each parsed event contributes its key to keys, which are exposed as
 * the filter properties.
 */
package cn.thinkingdata.strategy.core.trigger;

import cn.thinkingdata.strategy.core.period.Period;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.utils.StrategyLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 次数触发条件
 */
public final class CountTrigger extends BaseTrigger {
    public final int type;

    public CountTrigger(Task task, JSONObject json, int type, int triggerType) {
        super(task, json, triggerType);
        this.type = type;
    }

    @Override
    public final int getTriggerType() {
        // Reports the count type given to the constructor, not the triggerType id used in the log
        // lines of check.
        return type;
    }

    @Override
    public final void onEventParsed(JSONObject json) {
        // Created lazily on the first parsed event, so getFilterProps returns null when no events
        // were parsed.
        if (keys == null) keys = new ArrayList();
        keys.add(json.optString("key"));
    }

    public ArrayList keys;

    @Override
    public final List getFilterProps() {
        return keys;
    }

    @Override
    public final boolean check(RuleContext context) {
        StrategyLogger.logInfo("TriggerID：" + triggerType + "------start trigger rules------");
        boolean matched = activationRules.evaluate(context);
        StrategyLogger.logInfo("TriggerID：" + triggerType + "------end trigger rules------result is " + matched);
        return matched;
    }

    @Override
    public final Period getRange() {
        return periodRule;
    }
}
