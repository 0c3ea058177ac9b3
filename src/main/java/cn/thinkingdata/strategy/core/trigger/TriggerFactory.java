/*
 * Maps a condition type to a trigger. 1 gives a blacklist trigger, 2 a sequence trigger and 3 an
 * event trigger carrying the count type; any other value returns null.
 */
package cn.thinkingdata.strategy.core.trigger;

import cn.thinkingdata.strategy.core.task.StrategyTask;

import org.json.JSONObject;

/**
 * 触发条件工厂
 */
public abstract class TriggerFactory {

    public static BaseTrigger createTrigger(StrategyTask task, JSONObject json, int conditionType, int countType, int triggerId) {
        switch (conditionType) {
            case 1:
                return new BlackListTrigger(task, json, triggerId);
            case 2:
                return new SequenceTrigger(task, json, triggerId);
            case 3:
                return new EventTrigger(task, json, countType, triggerId);
        }
        return null;
    }
}
