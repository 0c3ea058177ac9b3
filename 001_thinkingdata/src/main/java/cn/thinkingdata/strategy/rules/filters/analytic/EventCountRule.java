/*
 * Decides whether the events recorded for a trigger's period reach a target count. `when()` gets
 * the period and a relation filter from the trigger, then loads stored records matching this app,
 * client, task and trigger type. It sums the matching records and adds the current event's amount
 * when the period rule is current. On success it deletes the counted records and may save filter
 * properties; otherwise it stores the current event for later calls. Subclasses change
 * `isMeetCondition`, `getPropertyCount` and `getQuota` to alter the comparison and the amount each
 * event adds.
 */
package cn.thinkingdata.strategy.rules.filters.analytic;

import android.text.TextUtils;
import android.util.Pair;

import cn.thinkingdata.strategy.core.period.Period;
import cn.thinkingdata.strategy.core.trigger.BaseTrigger;
import cn.thinkingdata.strategy.rules.annotation.RuleInfo;
import cn.thinkingdata.strategy.rules.annotation.RuleThen;
import cn.thinkingdata.strategy.rules.annotation.RuleWhen;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.storage.db.DatabaseManager;
import cn.thinkingdata.strategy.storage.db.EventRecord;
import cn.thinkingdata.strategy.utils.StrategyLogger;
import cn.thinkingdata.strategy.utils.RuleUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@RuleInfo(name = "A200", description = "总次数")
public class EventCountRule extends AbstractCountRule {

    public EventCountRule(JSONObject object, BaseTrigger triggerRule) {
        super(object, triggerRule);
    }

    /**
     * Default test is "at least": a stored total of 2 plus a current 1 against num 3 gives 3 >= 3,
     * which passes.
     */
    public boolean isMeetCondition(double triggerCount, double ruleTargetCount) {
        return (triggerCount >= ruleTargetCount);
    }

    /**
     * Sums `value` over records whose `countKey` equals this rule's key and whose properties match
     * the filter from `check()`. It also returns the ids of the summed records so a success can
     * delete exactly those. The scan stops at the first non-matching record whose `countKey` is in
     * the trigger's `relationProps`, so later records are not counted.
     */
    private Pair<Double, List<String>> getEventCount(List<EventRecord> events, JSONObject jsonObject) {
        double eventTriggerCount = 0.0;

        List<String> ids = new ArrayList<>();
        for (EventRecord message : events) {
            if (TextUtils.equals(message.countKey, key) && triggerRule.matchRelation(message.properties, jsonObject)) {
                eventTriggerCount += message.value;
                ids.add(message.id + "");
            } else if (triggerRule.relationProps.contains(message.countKey)){
                break;
            }
        }
        return new Pair<>(eventTriggerCount, ids);
    }

    /**
     * Empty here, so the log line shows only the event name and counts.
     */
    public String getQuota() {
        return "";
    }

    @RuleWhen
    public boolean when(RuleContext data) {
        String eventName = "EventName：";
        try {
            Period range = triggerRule.getRange();
            // Without a period there is no time window to query, so the rule does not pass.
            if (range == null) {
                return false;
            }

            // The check must pass before any database access; its JSON is both the relation filter
            // for counting and the properties saved on a miss.
            Pair<Boolean, JSONObject> pair = triggerRule.check(data);
            if (!pair.first) {
                return false;
            }
            Pair<Long, Long> period = range.getRange();

            // This record is first the query key for `queryEvents` and, if the target is missed,
            // the row that gets saved.
            EventRecord message = new EventRecord();
            message.appId = triggerRule.task.appId;
            message.clientUid = triggerRule.clientUid;
            message.taskId = triggerRule.task.taskId;
            message.triggerType = triggerRule.triggerType;

            StrategyLogger.logInfo(eventName + this.eventName + " Start ：" + RuleUtils.formatTime(period.first) + " End ：" + RuleUtils.formatTime(period.second));

            Pair<Double, List<String>> triggerPair = getEventCount(DatabaseManager
                    .getInstance()
                    .queryEvents(message, period.first, period.second), pair.second);
            // `Double.MIN_VALUE` is the sentinel for "no usable amount"; the call returns false
            // without saving anything.
            double propertyCount = getPropertyCount(data);
            if (propertyCount == Double.MIN_VALUE) {
                return false;
            }

            // The current event's amount is added only inside a current period, e.g. 4 stored plus
            // 1 gives 5.
            boolean currentPeriod = triggerRule.periodRule != null && triggerRule.periodRule.isCurrent();
            double eventTriggerCount = triggerPair.first;
            if (currentPeriod) {
                eventTriggerCount += propertyCount;
            }

            StrategyLogger.logInfo(eventName + this.eventName + getQuota() + " Trigger Count：" + eventTriggerCount + " Target Count：" + this.num);
            // 满足规则
            if(isMeetCondition(eventTriggerCount, num)) {
                // 删除数据
                DatabaseManager
                        .getInstance()
                        .deleteEvents(triggerPair.second);
                // Filter properties are saved only for trigger type 0.
                if(triggerRule.getTriggerType() == 0) {
                    // 保存属性
                    DatabaseManager
                            .getInstance()
                            .saveFilter(triggerRule.getFilterProps(), this.key);
                }
                // The counted records are already deleted here, so the next success starts
                // counting from zero.
                return true;
            } else {
                // On a miss, the current event is stored with its amount and filter so later calls
                // include it in the total.
                message.countKey = this.key;
                message.value = propertyCount;
                message.properties = pair.second.toString();
                // 保存数据
                DatabaseManager
                        .getInstance()
                        .saveEvent(message);
                return false;
            }
        } catch (Exception e) {
            // Any exception counts as "not met"; nothing is saved if it is thrown before the save.
            return false;
        }
    }

    /**
     * Each event adds one to the count; subclasses return an amount read from the event.
     */
    public double getPropertyCount(RuleContext data) {
        return 1.0;
    }

    @RuleThen
    public void then(RuleContext data) {

    }

}
