/*
 * Matches an event when its inherited activation rules accept the incoming facts, with log lines
 * around the evaluation. Each parsed event's key is collected and returned as an extra filter. The
 * level given at construction is reported as the window gap, and the inherited time cycle is
 * returned unchanged.
 */
package cn.thinkingdata.strategy.core.trigger;

import cn.thinkingdata.strategy.core.period.ITimeCycle;
import cn.thinkingdata.strategy.core.task.StrategyTask;
import cn.thinkingdata.strategy.rules.api.Facts;
import cn.thinkingdata.strategy.utils.StrategyLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 事件触发器:根据激活规则判断事件数据是否满足条件
 */
public final class EventTrigger extends BaseTrigger {
    public ArrayList keys;
    /**
     * Only stored and reported by getWindowGap; no matching logic here reads it.
     */
    public final int level;

    public EventTrigger(StrategyTask task, JSONObject triggerJson, int level, int triggerId) {
        super(task, triggerJson, triggerId);
        this.level = level;
    }

    @Override
    public final int getWindowGap() {
        return level;
    }

    @Override
    public final void onEventParsed(JSONObject eventJson) {
        if (keys == null) {
            keys = new ArrayList();
        }
        keys.add(eventJson.optString("key"));
    }

    @Override
    public final List getExtraFilters() {
        return keys;
    }

    @Override
    public final boolean matchesFacts(Facts facts) {
        if (facts == null) {
            return false;
        }
        StrategyLogger.logInfo("TriggerID："+triggerId + "------start trigger rules------");
        boolean matched = activationRules.evaluate(facts);
        StrategyLogger.logInfo("TriggerID："+triggerId + "------end trigger rules------result is " + matched);
        return matched;
    }

    @Override
    public final ITimeCycle getTimeCycle() {
        return timeCycle;
    }
}
