/*
 * Wraps exactly one trigger config in the TriggerFilter interface. It builds the trigger through
 * TriggerFactory with trigger id 0 and forwards both match calls to it.
 */
package cn.thinkingdata.strategy.core.trigger;

import cn.thinkingdata.strategy.core.task.StrategyTask;
import cn.thinkingdata.strategy.rules.api.Facts;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SingleTrigger implements TriggerFilter {

    public BaseTrigger trigger;

    public SingleTrigger(StrategyTask task, JSONArray triggerRules) {
        // Any other array length leaves trigger null, so both match methods return false. The
        // single entry must be a JSON object.
        if (triggerRules.length() != 1) return;
        JSONObject triggerJson = triggerRules.optJSONObject(0);
        int triggerType = triggerJson.optInt("eventTriggerType");
        int triggerCaliberType = triggerJson.optInt("eventTriggerCaliberType");
        this.trigger = TriggerFactory.createTrigger(task, triggerJson, triggerType, triggerCaliberType, 0);
    }

    @Override
    public final boolean matchesFacts(Facts facts) {
        return trigger != null && trigger.matchesFacts(facts);
    }

    @Override
    public final boolean matchesEvent(String eventName) {
        return trigger != null && trigger.matchesEvent(eventName);
    }

}
