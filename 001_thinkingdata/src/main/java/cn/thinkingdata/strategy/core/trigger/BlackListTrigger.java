/*
 * Handles a trigger that checks ordinary events against the inherited activation rules and only
 * records blacklisted events. parseEvents reads an optional time window and the relation
 * properties. For each blacklist entry it also builds a rule group that pairs an event-name match
 * with that entry's filters. Blacklisted names are added to relationProps, so accepts lets them
 * through. check sends a blacklisted event to the blacklist rules and stores a matching hit
 * without firing, while any other event goes to the activation rules. getRange narrows the
 * inherited period by the window when one was parsed.
 */
package cn.thinkingdata.strategy.core.trigger;

import android.util.Pair;

import cn.thinkingdata.strategy.core.period.Period;
import cn.thinkingdata.strategy.core.period.PeriodConfig;
import cn.thinkingdata.strategy.core.period.PeriodSpec;
import cn.thinkingdata.strategy.core.period.PeriodUnitParser;
import cn.thinkingdata.strategy.core.period.RecentPeriod;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.rules.support.composite.ActivationRuleGroup;
import cn.thinkingdata.strategy.rules.support.composite.CompositeRule;
import cn.thinkingdata.strategy.rules.support.composite.UnitRuleGroup;
import cn.thinkingdata.strategy.storage.db.DatabaseManager;
import cn.thinkingdata.strategy.storage.db.EventRecord;
import cn.thinkingdata.strategy.utils.StrategyLogger;
import cn.thinkingdata.strategy.utils.RuleUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 黑名单触发条件
 */
public final class BlackListTrigger extends BaseTrigger {
    /**
     * Result of parseRelationProps, handed out by isCurrent; null until parseEvents runs.
     */
    public ArrayList rules;
    /**
     * Created only when the config has a blackList array; otherwise it stays null.
     */
    public ActivationRuleGroup blackListRules;
    /**
     * Null unless windowGap is positive and its unit parses to a nonzero code.
     */
    public PeriodConfig window;

    public BlackListTrigger(Task task, JSONObject json, int triggerType) {
        super(task, json, triggerType);
    }

    @Override
    public final void parseEvents(JSONObject json) {
        // Keeps the inherited parsing ahead of the blacklist-specific parts.
        super.parseEvents(json);
        //解析时间窗口
        int windowGap = json.optInt("windowGap");
        int timeUnit = PeriodUnitParser.parseUnit(json.optString("windowGapTimeUnit"));
        PeriodConfig config = null;
        // Example: windowGap 3 with a recognised unit gives a window of gap 3 in that unit.
        // windowGap 0 or an unrecognised unit leaves window null, and getRange then returns the
        // plain period.
        if (windowGap > 0 && timeUnit != 0) {
            config = new PeriodConfig();
            config.gap = windowGap;
            config.unit = timeUnit;
        }
        window = config;
        //解析关联属性
        rules = parseRelationProps(json);
        //解析黑名单规则
        JSONArray blackListArray = json.optJSONArray("blackList");
        if (blackListArray != null) {
            blackListRules = new ActivationRuleGroup();
            for (int i = 0; i < blackListArray.length(); i++) {
                JSONObject obj = blackListArray.optJSONObject(i);
                if (obj == null) continue;
                //解析事件
                String eventName = obj.optString("eventName");
                // Registering the name here routes this event into the blacklist branch of check
                // and makes accepts return true for it.
                relationProps.add(eventName);
                int eventRelation = obj.optInt("relation");
                // Per-entry filters come from relation and filts and are built with the task's
                // time-zone offset.
                JSONArray eventFilts = obj.optJSONArray("filts");
                //解析过滤器
                CompositeRule blackListEventFilter = RuleUtils.buildRuleGroup(eventRelation, eventFilts, task.tzOffset);
                CompositeRule unitRuleGroup = new UnitRuleGroup();
                unitRuleGroup.addRule(RuleUtils.createEqRule(eventName));
                // A null filter group leaves the entry matching on its event name alone.
                if (blackListEventFilter != null) {
                    unitRuleGroup.addRule(blackListEventFilter);
                }
                blackListRules.addRule(unitRuleGroup);
            }
        }
    }

    @Override
    public final boolean accepts(String eventName) {
        return eventNames.contains(eventName) || relationProps.contains(eventName);
    }

    @Override
    public final boolean check(RuleContext context) {
        Object eventName = context.getValue("#event_name");
        // The blacklist branch takes precedence even when the same name is also an ordinary
        // trigger event.
        if (eventName != null && relationProps.contains(eventName.toString())) {
            StrategyLogger.logInfo("BlackList Event:" + eventName + "------start trigger rules------");
            boolean matched = blackListRules.evaluate(context);
            StrategyLogger.logInfo("BlackList Event:" + eventName + "------end trigger rules------result is " + matched);
            // A blacklist hit is stored as a one-count row keyed by the event name and this
            // trigger's id. check still returns false on this path, so a hit never fires the
            // trigger.
            if (matched) {
                //用于保存记录
                EventRecord record = new EventRecord();
                record.appId = task.appId;
                record.clientUid = clientUid;
                record.taskId = task.taskId;
                record.key = eventName.toString();
                record.triggerId = triggerType;
                record.num = 1;
                DatabaseManager.getInstance().saveEvent(record);
            }
            return false;
        }
        StrategyLogger.logInfo("TriggerID：" + triggerType + "------start trigger rules------");
        boolean matched = activationRules.evaluate(context);
        StrategyLogger.logInfo("TriggerID：" + triggerType + "------end trigger rules------result is " + matched);
        return matched;
    }

    @Override
    public final Period getRange() {
        // Returns null when no period was configured. With a window, the period's start and end
        // are copied into a PeriodSpec and combined with the window in a RecentPeriod.
        if (periodRule == null) return null;
        if (window == null) return periodRule; //没有时间窗口，直接返回
        Pair<Long, Long> range = periodRule.getRange();
        PeriodSpec periodSpec = new PeriodSpec();
        periodSpec.startMillis = range.first;
        periodSpec.endMillis = range.second;
        return new RecentPeriod(periodSpec, window);
    }

    @Override
    public final ArrayList isCurrent() {
        // Gives callers an empty list instead of null when relation properties were never parsed.
        return rules == null ? new ArrayList() : rules;
    }
}
