/*
 * Pairs an event trigger with a delayed follow-up trigger for one task. The constructor builds the
 * first trigger from entry 0, then rewrites entry 1 into a type-3 trigger that shares the first
 * one's period start and ends at the schedule. matchesFacts never reports a match itself. It
 * stores a CompleteTaskInfo record when the first trigger fires, and when the delay trigger fires
 * it deletes stored records whose delay has not yet passed, so the database carries the outcome
 * between calls.
 */
package cn.thinkingdata.strategy.core.trigger;

import cn.thinkingdata.strategy.core.period.ITimeCycle;
import cn.thinkingdata.strategy.core.period.PeriodLimitFactory;
import cn.thinkingdata.strategy.core.period.TimeCycleUnit;
import cn.thinkingdata.strategy.core.task.StrategyTask;
import cn.thinkingdata.strategy.core.trigger.entity.RelationProp;
import cn.thinkingdata.strategy.rules.api.Facts;
import cn.thinkingdata.strategy.storage.db.CompleteTaskInfo;
import cn.thinkingdata.strategy.storage.db.StrategyDataBaseHelper;
import cn.thinkingdata.strategy.utils.AnalyticUtils;
import cn.thinkingdata.strategy.utils.StrategyLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DelayTrigger implements TriggerFilter {

    public final StrategyTask task;
    public BaseTrigger eventTrigger;
    public BaseTrigger delayTrigger;
    /**
     * Delay length in milliseconds. It stays 0 when the unit is missing or is not day, hour or
     * minute.
     */
    public long delayTimeStamp;
    /**
     * End of the task's current start-end cycle, or 0 when the task has no such limit.
     */
    public long endTimeStamp;
    public final int pushType;

    public DelayTrigger(StrategyTask task, JSONArray triggerRules, int pushType, String schedule) {
        this.task = task;
        this.pushType = pushType;
        // Any other length leaves both triggers null. matchesEvent then passes only complete
        // events, and matchesFacts records nothing.
        if (triggerRules.length() != 2) return;
        JSONObject triggerA = triggerRules.optJSONObject(0);
        JSONObject triggerB = triggerRules.optJSONObject(1);
        if (triggerA == null) return;
        try {
            int triggerType = triggerA.optInt("eventTriggerType");
            int triggerCaliberType = triggerA.optInt("eventTriggerCaliberType");
            this.eventTrigger = TriggerFactory.createTrigger(task, triggerA, triggerType, triggerCaliberType, 0);
            if (triggerB == null) return;
            // These puts change the caller's second config object in place.
            triggerB.put("eventTriggerType", 3);
            triggerB.put("periodStart", triggerA.optString("periodStart"));
            String delayTimeSymbol = triggerB.optString("delayTimeSymbol");
            int delayTime = triggerB.optInt("delayTime");
            TimeCycleUnit periodTimeUnit = PeriodLimitFactory.getTimeCycleUnit(delayTimeSymbol);
            if (periodTimeUnit != null) {
                // The int delayTime times a long constant gives a long, so 2 days gives 172800000
                // with no int overflow.
                if (periodTimeUnit == TimeCycleUnit.DAY)
                    delayTimeStamp = delayTime * 86400000L;
                else if (periodTimeUnit == TimeCycleUnit.HOUR)
                    delayTimeStamp = delayTime * 3600000L;
                else if (periodTimeUnit == TimeCycleUnit.MINUTE)
                    delayTimeStamp = delayTime * 60000L;
            }
            ITimeCycle startEndLimit = task.startEndLimit;
            if (startEndLimit != null) {
                endTimeStamp = startEndLimit.getCurrentTimeCycle().second;
            }
            triggerB.put("periodEnd", schedule);
            triggerB.put("periodTimeSymbol", "TS02");
            triggerB.put("eventTriggerCaliberType", "0");
            // Built with trigger id 1, apart from the event trigger's id 0.
            this.delayTrigger = TriggerFactory.createTrigger(task, triggerB, 3, 0, 1);
        } catch (Exception e) {
            StrategyLogger.logError(e);
        }
    }

    @Override
    public final boolean matchesEvent(String eventName) {
        // Complete events always pass, so they reach matchesFacts whatever the triggers hold.
        if (AnalyticUtils.isCompleteEvent(eventName)) return true;
        return eventTrigger != null && delayTrigger != null &&
                (eventTrigger.matchesEvent(eventName) || delayTrigger.matchesEvent(eventName));
    }

    @Override
    public final boolean matchesFacts(Facts facts) {
        // The name fact is cast to String, so a non-String "#event_name" throws.
        if (AnalyticUtils.isCompleteEvent((String) facts.get("#event_name"))) return true;
        boolean isPushEvent = false;
        // The event trigger is evaluated first, before any record is deleted below.
        if (eventTrigger != null && eventTrigger.matchesFacts(facts)) {
            isPushEvent = true;
        }
        if (delayTrigger != null) {
            List completeListByTaskId = StrategyDataBaseHelper.getHelper()
                    .getCompleteListByTaskId(task.appId, task.userId, task.taskId);
            // A record whose delay has not passed is deleted: one triggered 10 minutes ago with a
            // one-hour delay gives 600000 < 3600000. A record already past its delay is kept.
            if (!completeListByTaskId.isEmpty() && delayTrigger.matchesFacts(facts)) {
                ArrayList completeIds = new ArrayList();
                Iterator completeIterator = completeListByTaskId.iterator();
                while (completeIterator.hasNext()) {
                    CompleteTaskInfo completeTaskInfo = (CompleteTaskInfo) completeIterator.next();
                    if (AnalyticUtils.getCurrentTimeStamp() - completeTaskInfo.triggerTimeStamp < completeTaskInfo.delayTimeStamp) {
                        completeIds.add(completeTaskInfo._id + "");
                    }
                }
                StrategyDataBaseHelper.getHelper().deleteCompleteTaskByIds(completeIds);
            }
        }

        // Saved after the deletion step, so the record added here is never removed within the same
        // call.
        if (isPushEvent) {
            CompleteTaskInfo completeTaskInfo = new CompleteTaskInfo();
            completeTaskInfo.appId = task.appId;
            completeTaskInfo.userId = task.userId;
            completeTaskInfo.taskId = task.taskId;
            completeTaskInfo.pushType = pushType;
            if (eventTrigger instanceof BaseTrigger) {
                JSONObject eventProperties = new JSONObject();
                try {
                    Iterator propIterator = eventTrigger.getRelationProps().iterator();
                    while (propIterator.hasNext()) {
                        RelationProp property = (RelationProp) propIterator.next();
                        // Only relation columns present in facts are copied. If a put throws,
                        // eventProperties stays unset, but the record is still saved.
                        Object ftv = facts.get(property.columnName);
                        if (ftv == null) continue;
                        eventProperties.put(property.columnName, ftv);
                    }
                    completeTaskInfo.eventProperties = eventProperties.toString();
                } catch (Exception ignored) {
                }
            }
            completeTaskInfo.delayTimeStamp = this.delayTimeStamp;
            completeTaskInfo.endTimeStamp = this.endTimeStamp;
            StrategyDataBaseHelper.getHelper().addCompleteTask(completeTaskInfo);
        }
        // Always false; the effect of this method lies only in the database writes above.
        return false;
    }
}
