/*
 * Handles both normal events and black-list events. parseEvents extends the base parsing with an
 * optional window gap, the relation properties and one name-plus-filter rule group per black-list
 * event. In matchesFacts, a black-list event that passes its rules is written to the database as a
 * trigger result instead of counting as a match; all other events go through the activation rules.
 * getTimeCycle turns the base cycle into a sliding one when a window gap was configured.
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
import cn.thinkingdata.strategy.rules.api.Facts;
import cn.thinkingdata.strategy.rules.support.composite.ActivationRuleGroup;
import cn.thinkingdata.strategy.rules.support.composite.CompositeRule;
import cn.thinkingdata.strategy.rules.support.composite.UnitRuleGroup;
import cn.thinkingdata.strategy.storage.db.StrategyDataBaseHelper;
import cn.thinkingdata.strategy.storage.db.TriggerResultInfo;
import cn.thinkingdata.strategy.utils.CommonUtils;
import cn.thinkingdata.strategy.utils.StrategyLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BlackListTrigger extends BaseTrigger {

    /**
     * Null when the config has no "blackList" array. blackListEvents then stays empty, so
     * matchesFacts never calls evaluate on it.
     */
    public ActivationRuleGroup blackListRules;
    /**
     * Set only when the gap is positive and its unit is recognised; otherwise null.
     */
    public PeriodScrollInfo scrollInfo;
    public ArrayList relationProps;

    public BlackListTrigger(StrategyTask task, JSONObject triggerJson, int triggerId) {
        super(task, triggerJson, triggerId);
    }

    @Override
    public final void parseEvents(JSONObject triggerJson) throws JSONException {
        super.parseEvents(triggerJson);
        int gap = triggerJson.optInt("windowGap");
        String gapTimeUnit = triggerJson.optString("windowGapTimeUnit");
        TimeCycleUnit periodTimeUnit = PeriodLimitFactory.getTimeCycleUnit(gapTimeUnit);
        PeriodScrollInfo periodScrollInfo = null;
        // A windowGap of 3 with a recognised unit gives a three-unit scroll. A gap of 0 or an
        // unknown unit leaves scrollInfo null.
        if (gap > 0 && periodTimeUnit != null) {
            periodScrollInfo = new PeriodScrollInfo();
            periodScrollInfo.timeCycleNumber = gap;
            periodScrollInfo.timeCycleUnit = periodTimeUnit;
        }
        scrollInfo = periodScrollInfo;
        this.relationProps = parseRelationProps(triggerJson);
        JSONArray multiBlackList = triggerJson.optJSONArray("blackList");
        if (multiBlackList != null) {
            blackListRules = new ActivationRuleGroup();
            for (int i = 0; i < multiBlackList.length(); i++) {
                JSONObject blackListEvent = multiBlackList.optJSONObject(i);
                if (blackListEvent == null) continue;
                String blackListEventName = blackListEvent.optString("eventName");
                blackListEvents.add(blackListEventName);
                // Unlike the base groups, black-list groups hold no calculation rule, only the
                // name check and filters.
                UnitRuleGroup unitRuleGroup = new UnitRuleGroup();
                int logicRelation = blackListEvent.optInt("relation");
                JSONArray singleFilters = blackListEvent.optJSONArray("filts");
                CompositeRule singleFilterRule = CommonUtils.parseCompound(logicRelation, singleFilters, task.tzOffset);
                unitRuleGroup.addRule(CommonUtils.buildEventNameRule(blackListEventName));
                if (singleFilterRule != null) {
                    unitRuleGroup.addRule(singleFilterRule);
                }
                blackListRules.addRule(unitRuleGroup);
            }
        }
    }

    @Override
    public final boolean matchesEvent(String eventName) {
        return eventNames.contains(eventName) || blackListEvents.contains(eventName);
    }

    @Override
    public final boolean matchesFacts(Facts facts) {
        if (facts == null) return false;
        Object eventName = facts.get("#event_name");
        // An event named in both lists takes this black-list branch.
        if (eventName != null && blackListEvents.contains(eventName.toString())) {  // 为黑名单事件
            StrategyLogger.logInfo("BlackList Event:" + eventName + "------start trigger rules------");
            boolean result = blackListRules.evaluate(facts);
            StrategyLogger.logInfo("BlackList Event:" + eventName + "------end trigger rules------result is " + result);
            if (result) {
                TriggerResultInfo triggerResultInfo = new TriggerResultInfo();
                triggerResultInfo.appId = task.appId;
                triggerResultInfo.userId = userId;
                triggerResultInfo.taskId = task.taskId;
                triggerResultInfo.key = eventName.toString();
                triggerResultInfo.triggerId = triggerId;
                // Stored with the event name as key and a fixed result of 1.0. The method returns
                // false for black-list events whether or not their rules pass.
                triggerResultInfo.result = 1.0;
                StrategyDataBaseHelper.getHelper().addTriggerResult(triggerResultInfo);
            }
        } else {
            StrategyLogger.logInfo("TriggerID：" + triggerId + "------start trigger rules------");
            boolean result = activationRules.evaluate(facts);
            StrategyLogger.logInfo("TriggerID：" + triggerId + "------end trigger rules------result is " + result);
            return result;
        }
        return false;
    }

    @Override
    public final ITimeCycle getTimeCycle() {
        // A new SlideTimeCycle is built on every call from the base cycle's current bounds, so
        // each call reflects the cycle as it stands then.
        if (timeCycle == null) return null;
        if (scrollInfo == null) return timeCycle;
        Pair<Long, Long> currentTimeCycle = timeCycle.getCurrentTimeCycle();
        TaskPeriodInfo periodInfo = new TaskPeriodInfo();
        periodInfo.periodStartStamp = currentTimeCycle.first;
        periodInfo.periodEndStamp = currentTimeCycle.second;
        return new SlideTimeCycle(periodInfo, scrollInfo);
    }

    @Override
    public ArrayList getRelationProps() {
        // relationProps is null when parseEvents threw before assigning it, because the base
        // constructor catches the exception. Callers therefore always get a list.
        return relationProps == null ? new ArrayList() : relationProps;
    }
}
