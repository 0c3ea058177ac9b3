/*
 * Tracks each user's progress through an ordered sequence of configured events and reports a match
 * only when an event completes the final step. parseEvents turns the config into a rule per key,
 * an ordered step list with per-step exclusion keys and gap limits, and an optional sliding
 * window. matchesFacts checks the incoming facts against every rule and loads the stored partial
 * sequences for the current time cycle. It then advances, refreshes or deletes each sequence, and
 * opens a new sequence when the first step matches. All progress lives in the trigger result
 * table, keyed by sequence id (triggerId) and step key.
 */
package cn.thinkingdata.strategy.core.trigger;

import android.util.Pair;

import cn.thinkingdata.strategy.core.period.ITimeCycle;
import cn.thinkingdata.strategy.core.period.PeriodLimitFactory;
import cn.thinkingdata.strategy.core.period.PeriodScrollInfo;
import cn.thinkingdata.strategy.core.period.SlideTimeCycle;
import cn.thinkingdata.strategy.core.period.TaskPeriodInfo;
import cn.thinkingdata.strategy.core.period.TimeCycleUnit;
import cn.thinkingdata.strategy.core.task.StrategyTask;
import cn.thinkingdata.strategy.core.trigger.entity.TriggerStep;
import cn.thinkingdata.strategy.rules.api.Facts;
import cn.thinkingdata.strategy.rules.support.composite.CompositeRule;
import cn.thinkingdata.strategy.rules.support.composite.UnitRuleGroup;
import cn.thinkingdata.strategy.storage.db.StrategyDataBaseHelper;
import cn.thinkingdata.strategy.storage.db.TriggerResultInfo;
import cn.thinkingdata.strategy.utils.AnalyticUtils;
import cn.thinkingdata.strategy.utils.CommonUtils;
import cn.thinkingdata.strategy.utils.StrategyLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold only parsed config; per-user progress is read from and written to the database on
 * every matchesFacts call.
 */
public final class SequenceTrigger extends BaseTrigger {

    /**
     * 窗口大小(x)，表示第一个事件触发后，在一个滑动窗口内。用户在滑动窗口内必须完整完成指定的行为序列 0表示不限制
     */
    public PeriodScrollInfo scrollInfo;
    /**
     * 事件和规则的配置
     */
    public HashMap eventRules;

    /**
     * Relation property definitions from parseRelationProps; getRelationProps returns an empty
     * list in their place while this is null.
     */
    public ArrayList relationProps;
    /**
     * 事件顺序列表
     */
    public ArrayList steps;

    /**
     * hasDone为false的事件key，作为最近一个步骤的排除列表
     */
    public ArrayList pendingKeys;

    public SequenceTrigger(StrategyTask task, JSONObject triggerJson, int triggerId) {
        super(task, triggerJson, triggerId);
    }

    @Override
    public final void parseEvents(JSONObject triggerJson) throws JSONException {
        // Without an events array nothing is parsed and all parsed fields stay as they were, so a
        // trigger that never parsed events keeps eventRules and steps null and matchesFacts
        // returns false.
        JSONArray eventArray = triggerJson.optJSONArray("events");
        if (eventArray == null) {
            return;
        }
        eventRules = new HashMap();

        for (int i = 0; i < eventArray.length(); ++i) {
            JSONObject eventJson = eventArray.optJSONObject(i);
            if (eventJson == null) {
                continue;
            }

            String eventName = eventJson.optString("eventName");
            // Every event name is registered, including those with hasDone false that only serve
            // as exclusions.
            eventNames.add(eventName);

            boolean hasDone = eventJson.optBoolean("hasDone");
            String key = eventJson.optString("key");
            if (steps == null) {
                steps = new ArrayList();
            }

            // Only hasDone events become steps, in array order. Each step gets a fresh list that
            // is also held in pendingKeys, so keys of the hasDone=false events that follow are
            // collected as that step's exclusions until the next step starts a new list. Example:
            // A(done), X(not done), B(done) gives steps [A excluding X, B excluding nothing].
            if (hasDone) {
                TriggerStep step = new TriggerStep();
                step.eventName = eventJson.optString("eventName");
                step.key = key;
                step.excludeKeys = pendingKeys = new ArrayList();
                // Per-step limit on the time since the previous step's record; matchesFacts treats
                // 0 as no limit.
                step.windowGapMillis = CommonUtils.getTimeStampMillis(eventJson.optInt("windowGap"),
                        PeriodLimitFactory.getTimeCycleUnit(eventJson.optString("windowGapTimeUnit")));
                steps.add(step);
            } else {
                // Not-done events that come before the first step have no list to join, so they
                // exclude nothing.
                if (pendingKeys != null) {
                    pendingKeys.add(key);
                }
            }

            // A key's rule needs the event-name match and, when filts parse to a compound rule,
            // that filter as well; a repeated key replaces the earlier rule.
            CompositeRule rule = new UnitRuleGroup();
            final CompositeRule compositeRule = CommonUtils.parseCompound(eventJson.optInt("relation"),
                    eventJson.optJSONArray("filts"),
                    task.tzOffset);
            rule.addRule(CommonUtils.buildEventNameRule(eventName));
            if (compositeRule != null) {
                rule.addRule(compositeRule);
            }

            eventRules.put(eventJson.optString("key"), rule);
        }

        int timeRange = triggerJson.optInt("windowGap");
        TimeCycleUnit timeCycleUnit = PeriodLimitFactory.getTimeCycleUnit(triggerJson.optString("windowGapTimeUnit"));
        // A sliding window is used only for a positive gap with a recognized unit; otherwise
        // scrollInfo is cleared and getTimeCycle returns the plain cycle.
        if (timeRange > 0 && timeCycleUnit != null) {
            PeriodScrollInfo periodScrollInfo = new PeriodScrollInfo();
            periodScrollInfo.timeCycleNumber = timeRange;
            periodScrollInfo.timeCycleUnit = timeCycleUnit;
            scrollInfo = periodScrollInfo;
        } else {
            scrollInfo = null;
        }

        relationProps = parseRelationProps(triggerJson);

    }

    @Override
    public final boolean matchesFacts(Facts facts) {
        // Needs parsed rules and at least one step; steps.get(0) further down relies on the
        // non-empty check.
        if (facts == null || eventRules == null || steps == null || steps.isEmpty()) {
            return false;
        }
        // The cycle, sliding or not, bounds which stored sequence records are loaded.
        final ITimeCycle timeCycle = getTimeCycle();
        if (timeCycle == null) {
            return false;
        }

        final Pair scope = timeCycle.getCurrentTimeCycle();

        // Collects every key whose rule accepts these facts; one event can satisfy several keys,
        // e.g. two steps on the same event name with no filters.
        final ArrayList satisfiedIds = new ArrayList<>();
        for (String key : (Set<String>) eventRules.keySet()) {
            final UnitRuleGroup compositeRule = (UnitRuleGroup) eventRules.get(key);
            if ((compositeRule != null) && compositeRule.evaluate(facts)) {
                satisfiedIds.add(key);
            }
        }
        StrategyLogger.logInfo("Meet the conditions eventKey : " + satisfiedIds);
        if (satisfiedIds.isEmpty()) {
            return false;
        }

        // first tells whether relation properties could be extracted; second is passed to the
        // sequence query and stored as JSON with every record written below.
        final Pair extractedProps = extractRelationProps(facts);
        if (!((boolean) extractedProps.first)) {
            return false;
        }
        // One object is reused for every record written in this call; only triggerId, key, result
        // and relationProperties change between writes.
        TriggerResultInfo insertInfo = new TriggerResultInfo();
        insertInfo.appId = task.appId;
        insertInfo.userId = userId;
        insertInfo.taskId = task.taskId;
        //查询当前周期下用户的行为序列
        HashMap behaviorSequence = StrategyDataBaseHelper.getHelper().getTriggerSequenceList(insertInfo, (Long) scope.first, (Long) scope.second, this, (JSONObject) extractedProps.second);

        // behaviorSequence maps each sequence id to its stored records, one per reached step in
        // order; currentLastKey ends as the largest id so a new sequence takes the next one, or 0
        // when none exist.
        int currentLastKey = -1;
        boolean sequenceFinished = false;

        // 是否有可以加入历史的行为序列
        if (!behaviorSequence.isEmpty()) {
            Iterator<Integer> iterator = behaviorSequence.keySet().iterator();
            while (iterator.hasNext()) {
                Integer sequenceId = iterator.next();
                currentLastKey = Math.max(currentLastKey, sequenceId);
                final List<TriggerResultInfo> records;
                if ((records = (List<TriggerResultInfo>) behaviorSequence.get(sequenceId)) != null) {
                    // With n stored records the sequence's latest step is steps[n-1] (held in
                    // lastStep); when n is not below the step count nothing below runs and the
                    // sequence is left untouched. Example: steps A,B,C and records [A] give
                    // lastStep A.
                    TriggerStep lastStep = steps.size() > records.size() ? (TriggerStep) steps.get(records.size() - 1) : null;

                    if (lastStep != null) {
                        //检测排除事件黑名单，满足条件直接删除
                        if (CommonUtils.findTargetList(lastStep.excludeKeys, satisfiedIds)) {
                            StrategyLogger.logInfo("The event is in the blacklist, and the trigger is not allowed to be triggered");
                            deleteTriggerResults(records);
                            continue;
                        }
                        // 检测当前序列是否命中步骤
                        if (satisfiedIds.contains(lastStep.key)) {
                            boolean matchNextEventId = false;

                            int nextIndex;
                            if ((nextIndex = records.size()) < steps.size()) {
                                matchNextEventId = satisfiedIds.contains(((TriggerStep) steps.get(nextIndex)).key);
                            }
                            StrategyLogger.logInfo("Whether the current behavior sequence requires stepping : " + (!matchNextEventId));
                            //如果下一个行为不满足，前一个满足，锁定当前行为
                            if (!matchNextEventId) {

                                // 判断中间是否有间隔超过滑动窗口大小
                                long lastEventStamp = 0;
                                // 获取最后的时间戳用于判断两个步骤之间的窗口时间戳是否合法
                                if (records.size() >= 2) {
                                    lastEventStamp = records.get(records.size() - 2).triggerTimestamp;
                                }
                                StrategyLogger.logInfo("The time when the last action sequence was triggered "
                                        + CommonUtils.getLogFormatTime(lastEventStamp) + " current time cycle ：" + lastStep.windowGapMillis);
                                // When the gap is exceeded the sequence is neither refreshed nor
                                // deleted.
                                if (lastEventStamp != 0 && lastStep.windowGapMillis != 0 && (AnalyticUtils.getCurrentTimeStamp() - lastEventStamp) > lastStep.windowGapMillis) {
                                    //超出时间窗口，不再更新当前序列
                                    StrategyLogger.logInfo("Time window exceeded");
                                } else {

                                    //更新当前行为序列信息
                                    TriggerResultInfo progress = records.get(records.size() - 1);
                                    StrategyLogger.logInfo("Current behavior sequence step : " + progress.key + "-" + progress.triggerId);
                                    StrategyDataBaseHelper.getHelper().deleteTriggerResultByIds(List.of(progress._id + ""));
                                    StrategyDataBaseHelper.getHelper().addTriggerResult(progress);
                                }
                                // A refresh never advances the sequence in the same call.
                                continue;
                            }
                        }

                        // check trigger event list size.
                        if (steps.size() >= records.size() + 1) {
                            final TriggerStep nextStep = (TriggerStep) steps.get(records.size());
                            StrategyLogger.logInfo("Next behavior sequence step : " + nextStep.key + "-" + nextStep.eventName);

                            // A key of any step firing out of order invalidates the sequence; an
                            // event that matches no step key leaves it alone.
                            if (!satisfiedIds.contains(nextStep.key)) {
                                //命中序列中的其他步骤，视为无效序列，直接清除
                                for (Iterator it = steps.iterator(); it.hasNext(); ) {
                                    final TriggerStep step = (TriggerStep) it.next();
                                    if (satisfiedIds.contains(step.key)) {
                                        deleteTriggerResults(records);
                                        StrategyLogger.logInfo("Non-strict behavior sequence, close window");
                                        break;
                                    }
                                }
                                continue;
                            }


                            // The gap for steps[n] runs from the latest record's timestamp; here a
                            // stale sequence is deleted, unlike the refresh case above.
                            final long lastTriggerTime = records.get(records.size() - 1).triggerTimestamp;
                            StrategyLogger.logInfo("The time when the last action sequence was triggered "
                                    + CommonUtils.getLogFormatTime(lastTriggerTime) + " current time cycle ：" + nextStep.windowGapMillis);
                            if (lastTriggerTime != 0 && nextStep.windowGapMillis != 0 && (AnalyticUtils.getCurrentTimeStamp() - lastTriggerTime) > nextStep.windowGapMillis) {
                                //如果时间戳不符合规则，删除已命中的行为序列节点
                                StrategyLogger.logInfo("Time window exceeded , delete..");
                                deleteTriggerResults(records);
                                continue;
                            }

                            // When n equals steps.size()-1 this event is the final step, so the
                            // sequence is complete and the loop stops without looking at remaining
                            // sequences. Example: steps A,B,C with records [A,B] and a C event
                            // finish here.
                            if ((steps.size() - 1) == records.size()) {
                                //添加本次行为通过最后一条记录
                                StrategyLogger.logInfo("Complete the action sequence and close all windows");
                                sequenceFinished = true;
                                break;
                            }
                            // Otherwise a record for steps[n] is appended under the same sequence
                            // id, so [A] becomes [A,B].
                            insertInfo.triggerId = sequenceId;
                            insertInfo.key = nextStep.key;
                            insertInfo.result = 1.0;
                            insertInfo.relationProperties = ((JSONObject) extractedProps.second).toString();

                            //保存子成功的行为序列
                            StrategyDataBaseHelper.getHelper().addTriggerResult(insertInfo);
                            StrategyLogger.logInfo("Save the current behavior sequence :" + nextStep.key + "-" + nextStep.eventName + '-' + insertInfo.triggerId);
                        }
                    }
                }
            }
        }

        //完成本次行为序列
        if (sequenceFinished) {
            // On completion every loaded record of every sequence in this cycle is deleted, not
            // only the finished one, and the trigger reports a match.
            ArrayList deleteIds = new ArrayList<>();
            final Iterator<Integer> it = behaviorSequence.keySet().iterator();
            while (it.hasNext()) {
                final Integer next = it.next();
                List<TriggerResultInfo> records;
                if ((records = (List<TriggerResultInfo>) behaviorSequence.get(next)) == null) {
                    continue;
                }

                for (int i = 0; i < records.size(); i++) {
                    final TriggerResultInfo record = records.get(i);
                    deleteIds.add(record._id + "");
                }
            }

            StrategyDataBaseHelper.getHelper().deleteTriggerResultByIds(deleteIds);
            return true;
        }

        //If the new behavior sequence is equal to the first step, open the window, and the conversion behavior counts as the first sequence
        TriggerStep first = (TriggerStep) steps.get(0);
        if (satisfiedIds.contains(first.key)) {
            insertInfo.triggerId = currentLastKey + 1;
            insertInfo.key = first.key;
            insertInfo.result = 1.0;
            insertInfo.relationProperties = ((JSONObject) extractedProps.second).toString();
            //保存子成功的行为序列
            StrategyDataBaseHelper.getHelper().addTriggerResult(insertInfo);
            StrategyLogger.logInfo("The first behavior sequence, then open window : " + insertInfo.key + '-' + insertInfo.triggerId);
        }
        return false;
    }


    @Override
    public final ArrayList getRelationProps() {
        // Never returns null; callers get a fresh empty list when no relation props were parsed.
        return relationProps == null ? new ArrayList() : relationProps;
    }

    @Override
    public final ITimeCycle getTimeCycle() {
        // Without a base cycle null is returned and matchesFacts fails; the sliding cycle is
        // rebuilt from the base cycle's current bounds on each call, so it follows the current
        // period.
        ITimeCycle timePeriod = timeCycle;
        if (timePeriod == null) {
            return null;
        }

        if (scrollInfo == null) {
            return timePeriod;
        }

        Pair timeCycle = timePeriod.getCurrentTimeCycle();
        TaskPeriodInfo periodInfo = new TaskPeriodInfo();
        periodInfo.periodStartStamp = (Long) timeCycle.first;
        periodInfo.periodEndStamp = (Long) timeCycle.second;
        return new SlideTimeCycle(periodInfo, scrollInfo);
    }

    /**
     * 批量删除序列
     */
    public static void deleteTriggerResults(List triggerResultInfos) {
        // Records are deleted by their _id rendered as a string; an empty input passes an empty id
        // list to the helper.
        ArrayList ids = new ArrayList<>();
        for (int i = 0; i < triggerResultInfos.size(); i++) {
            TriggerResultInfo resultInfo = (TriggerResultInfo) triggerResultInfos.get(i);
            ids.add(resultInfo._id + "");
        }
        StrategyDataBaseHelper.getHelper().deleteTriggerResultByIds(ids);
    }

}
