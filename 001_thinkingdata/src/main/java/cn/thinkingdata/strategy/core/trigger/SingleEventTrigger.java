/*
 * Wraps the single BaseTrigger that TriggerFactory builds from a one-element trigger array and
 * forwards check and accepts to it. With any other array length, delegate stays null, so check
 * returns false and accepts rejects every event.
 */
package cn.thinkingdata.strategy.core.trigger;

import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.rules.api.RuleContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SingleEventTrigger implements TriggerCheck {
    public BaseTrigger delegate;

    public SingleEventTrigger(Task task, JSONArray jsonArray) {
        // 事件数.
        int eventCount = jsonArray.length();
        if (eventCount != 1) return;
        JSONObject jsonObject = jsonArray.optJSONObject(0);
        // If the one element is not a JSON object, jsonObject is null and optInt throws; the
        // exception propagates to the caller instead of leaving delegate null.
        int eventTriggerType = jsonObject.optInt("eventTriggerType");
        int caliberType = jsonObject.optInt("eventTriggerCaliberType");
        delegate = TriggerFactory.create(task, jsonObject, eventTriggerType, caliberType, 0);
    }

    @Override
    public boolean check(RuleContext context) {
        final BaseTrigger trigger = delegate;
        if (trigger != null) {
            return trigger.check(context);
        }
        return false;
    }

    @Override
    public boolean accepts(String event) {
        final BaseTrigger trigger = delegate;
        return trigger != null && trigger.accepts(event);
    }
}
