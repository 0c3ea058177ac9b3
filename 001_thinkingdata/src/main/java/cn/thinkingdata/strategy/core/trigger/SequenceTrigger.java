/*
 * Detects an ordered sequence of events per app, user and task, keeping progress as rows in the
 * t_event table. parseEvents turns the configured events into a key-to-rule map and a list of
 * steps taken from events marked hasDone. It also gathers exclusion keys from the events that
 * follow each step and reads an optional overall window. Each check finds which keys the current
 * event satisfies and loads stored rows in range, grouped by trigger_id into windows. It then
 * advances, refreshes or closes each window and opens a new one when the first step matches. It
 * returns true only when a window reaches the last step, after deleting every loaded row.
 */
package cn.thinkingdata.strategy.core.trigger;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import cn.thinkingdata.strategy.core.period.Period;
import cn.thinkingdata.strategy.core.period.PeriodConfig;
import cn.thinkingdata.strategy.core.period.PeriodSpec;
import cn.thinkingdata.strategy.core.period.PeriodUnitParser;
import cn.thinkingdata.strategy.core.period.RecentPeriod;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.core.trigger.entity.TriggerStep;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.rules.support.composite.CompositeRule;
import cn.thinkingdata.strategy.rules.support.composite.UnitRuleGroup;
import cn.thinkingdata.strategy.storage.db.DatabaseManager;
import cn.thinkingdata.strategy.storage.db.EventRecord;
import cn.thinkingdata.strategy.utils.StrategyLogger;
import cn.thinkingdata.strategy.utils.EventUtils;
import cn.thinkingdata.strategy.utils.RuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 序列触发条件
 */
public final class SequenceTrigger extends BaseTrigger {

    /**
     * One TriggerStep per event marked hasDone, in configuration order. Each step holds the event
     * name, the step key, the blacklisted keys in excludeKeys and the allowed gap in ms in
     * windowGapMillis (0 means no limit).
     */
    public ArrayList sequenceSteps;
    /**
     * Maps each event's key to a group pairing the event-name match with that event's filters; a
     * repeated key replaces the earlier group.
     */
    public HashMap keyRules;
    /**
     * Null unless windowGap is positive and its unit parses to a nonzero code.
     */
    public PeriodConfig window;
    public ArrayList rules;

    /**
     * Parse-time cursor, replaced with a fresh list at each hasDone event and shared with that
     * step's excludeKeys. Keys of later non-hasDone events therefore land in the most recent
     * step's exclusions.
     */
    public ArrayList openWindowKeys;

    public SequenceTrigger(Task task, JSONObject json, int triggerType) {
        super(task, json, triggerType);
    }

    //解析序列事件
    @Override
    public final void parseEvents(JSONObject json) {
        JSONArray eventArray = json.optJSONArray("events");
        // Without an events array, keyRules stays null and check returns false.
        if (eventArray == null) return;
        keyRules = new HashMap<>();
        for (int i = 0; i < eventArray.length(); i++) {
            JSONObject event = eventArray.optJSONObject(i);
            if (event == null) continue;
            String eventName = event.optString("eventName");
            eventNames.add(eventName);
            boolean hasDone = event.optBoolean("hasDone");

            String key = event.optString("key");
            // Created on the first readable event even when none is marked hasDone; check then
            // finds an empty list and returns false.
            if (sequenceSteps == null) {
                sequenceSteps = new ArrayList();
            }
            if (hasDone) {
                TriggerStep step = new TriggerStep();
                step.eventName = event.optString("eventName");
                step.key = key;
                openWindowKeys = new ArrayList();
                step.excludeKeys = openWindowKeys;
                int windowGap = event.optInt("windowGap");
                long time = 0;
                String timeUnit = event.optString("windowGapTimeUnit");
                int type = PeriodUnitParser.parseUnit(timeUnit);
                // Converts windowGap to milliseconds: code 2 multiplies by a week, 1 by a day, 4
                // by an hour and 5 by a minute. Any other code leaves 0, meaning no gap limit.
                // Example: windowGap 2 with code 1 gives 2 * 24 * 3600 * 1000 = 172800000.
                if (type != 0) {
                    if (type == 2) {
                        time = windowGap * 7L * 24 * 3600 * 1000;
                    } else if (type == 1) {
                        time = windowGap * 24L * 3600 * 1000;
                    } else if (type == 4) {
                        time = windowGap * 3600L * 1000;
                    } else if (type == 5) {
                        time = windowGap * 60 * 1000L;
                    }
                }
                step.windowGapMillis = time;

                sequenceSteps.add(trigger);
            } else if (openWindowKeys != null) {
                // Events before the first hasDone event join no exclusion list, because
                // openWindowKeys is still null then.
                openWindowKeys.add(key);
            }
            //解析过滤器
            int eventRelation = event.optInt("relation");
            JSONArray eventFilts = event.optJSONArray("filts");
            // Every event, step or not, gets a rule group, so check can report each key the
            // current event satisfies.
            CompositeRule eventFilter = RuleUtils.buildRuleGroup(eventRelation, eventFilts, task.tzOffset);
            CompositeRule unitRuleGroup = new UnitRuleGroup();
            unitRuleGroup.addRule(RuleUtils.createEqRule(eventName));
            if (eventFilter != null) {
                unitRuleGroup.addRule(eventFilter);
            }
            keyRules.put(event.optString("key"), unitRuleGroup);
        }
        //解析时间窗口
        int windowGap = json.optInt("windowGap");
        int timeUnit = PeriodUnitParser.parseUnit(json.optString("windowGapTimeUnit"));
        PeriodConfig config = null;
        if (windowGap > 0 && timeUnit != 0) {
            config = new PeriodConfig();
            config.gap = windowGap;
            config.unit = timeUnit;
        }
        window = config;
        //解析关联属性
        rules = parseRelationProps(json);
    }

    //检查序列条件
    @Override
    public final boolean check(RuleContext context) {
        if (keyRules == null || sequenceSteps == null || sequenceSteps.isEmpty()) {
            return false;
        }
        // Uses getRange below, so a configured window narrows the query; with no period at all
        // nothing can be checked.
        Period period = getRange();
        if (period == null) return false;
        Pair<Long, Long> range = period.getRange();
        //此次行为，满足条件的属性key列表
        ArrayList eventKey = new ArrayList();
        Iterator iterator1 = keyRules.keySet().iterator();
        while (iterator1.hasNext()) {
            String key = (String) iterator1.next();
            UnitRuleGroup unitRuleGroup = (UnitRuleGroup) keyRules.get(key);
            if (unitRuleGroup == null) continue;
            if (unitRuleGroup.evaluate(context)) {
                eventKey.add(key);
            }
        }
        StrategyLogger.logInfo("Meet the conditions eventKey : " + eventKey);
        if (eventKey.isEmpty()) return false;
        //判断关联属性
        Pair<Boolean, JSONObject> relation = evaluateRelation(context);
        // Relation properties must match before any stored state is read or changed. The returned
        // JSON is saved with new rows and compared against old ones.
        if (!relation.first) {
            return false;
        }
        //用于保存记录
        EventRecord record = new EventRecord();
        record.appId = task.appId;
        record.clientUid = clientUid;
        record.taskId = task.taskId;
        //查询时间范围内的事件
        SQLiteOpenHelper helper = DatabaseManager.getInstance();
        long startTime = range.first;
        long endTime = range.second;
        JSONObject relationValues = (JSONObject) relation.second;
        // Each entry is one open window: its trigger_id and its relation-matching rows, oldest
        // first. The list size therefore equals the number of steps the window has reached.
        HashMap<Integer, List<EventRecord>> cacheWindows = new HashMap<>();
        // When the database is disabled no windows are loaded, and only the first-step branch
        // below can act.
        if (!DatabaseManager.isDisabled()) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = helper.getReadableDatabase();
                String sql = "SELECT * FROM t_event WHERE app_id=? AND client_uid=?  AND task_id=?  AND event_time>=?  AND event_time<=? ORDER BY event_time ASC";
                cursor = db.rawQuery(sql, new String[]{record.appId, record.clientUid, record.taskId, startTime + "", endTime + ""});
                while (cursor.moveToNext()) {
                    EventRecord cache = new EventRecord();
                    cache.id = cursor.getLong(cursor.getColumnIndex("id"));
                    cache.appId = cursor.getString(cursor.getColumnIndex("app_id"));
                    cache.clientUid = cursor.getString(cursor.getColumnIndex("client_uid"));
                    cache.taskId = cursor.getString(cursor.getColumnIndex("task_id"));
                    cache.triggerId = cursor.getInt(cursor.getColumnIndex("trigger_id"));
                    cache.key = cursor.getString(cursor.getColumnIndex("key"));
                    cache.num = cursor.getInt(cursor.getColumnIndex("num"));
                    cache.event = cursor.getString(cursor.getColumnIndex("event"));
                    cache.eventTime = cursor.getLong(cursor.getColumnIndex("event_time"));
                    List<EventRecord> caches = cacheWindows.get(cache.triggerId);
                    if (caches == null) {
                        caches = new ArrayList<>();
                    }
                    // Rows whose stored relation values differ from this event's are dropped, so
                    // windows are tracked separately per relation value. A window with no matching
                    // row never enters the map.
                    if (isRelationMatched(cache.event, relationValues)) {
                        caches.add(cache);
                    }
                    if (!caches.isEmpty()) {
                        cacheWindows.put(cache.triggerId, caches);
                    }
                }
            } catch (Exception e) {
                StrategyLogger.logError(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Largest window id seen, used to number a new window as one more. -1 means none exist, so
        // the first window gets 0.
        int maxKey_triggerId = -1;
        boolean needDisWindows = false;
        //处理之前所有开窗情况
        if (!cacheWindows.isEmpty()) {
            Iterator iterator2 = cacheWindows.keySet().iterator();
            while (iterator2.hasNext()) {
                Integer triggerId = (Integer) iterator2.next();
                maxKey_triggerId = Math.max(maxKey_triggerId, triggerId);
                List<EventRecord> caches = cacheWindows.get(triggerId);
                if (caches == null) continue;
                TriggerStep lastStep = null;
                // For a window with n rows the current step is index n - 1. A window already
                // holding as many rows as there are steps has no current step and is skipped.
                if (sequenceSteps.size() > caches.size()) {
                    lastStep = (TriggerStep) sequenceSteps.get(caches.size() - 1);
                }
                if (lastStep == null) continue;
                boolean inBlackList = false;
                // An event matching any key excluded after the current step closes the window by
                // deleting its rows.
                if (lastStep.excludeKeys != null) {
                    for (Object k : lastStep.excludeKeys) {
                        //事件在黑名单中，删除窗口，不允许触发
                        if (eventKey.contains(k)) {
                            StrategyLogger.logInfo("The event is in the blacklist, and the trigger is not allowed to be triggered");
                            deleteRecords(caches);
                            inBlackList = true;
                            break;
                        }
                    }
                }
                if (inBlackList) continue;
                // Repeat of the current step: unless the event also satisfies the next step, the
                // window does not advance.
                if (eventKey.contains(lastStep.key)) {
                    boolean flag = false;
                    if (caches.size() < sequenceSteps.size()) {
                        TriggerStep nextStep = (TriggerStep) sequenceSteps.get(caches.size());
                        flag = eventKey.contains(nextStep.key);
                    }
                    StrategyLogger.logInfo("Whether the current behavior sequence requires stepping : " + !flag);
                    if (!flag) {
                        //校验有序性窗口期
                        long lastTime = 0;
                        // The gap is measured from the previous step's row, so a window with one
                        // row keeps lastTime 0 and skips the time check.
                        if (caches.size() >= 2) {
                            EventRecord record1 = caches.get(caches.size() - 2);
                            lastTime = record1.eventTime;
                        }
                        StrategyLogger.logInfo("The time when the last action sequence was triggered " + RuleUtils.formatTime(lastTime) + " current time cycle ：" + lastStep.windowGapMillis);
                        // When the gap is exceeded the window is left as it is, neither refreshed
                        // nor advanced.
                        if (lastTime != 0 && lastStep.windowGapMillis != 0 && EventUtils.currentTime()-lastTime > lastStep.windowGapMillis) {
                            StrategyLogger.logInfo("Time window exceeded");
                            continue;
                        }
                        EventRecord lastFireTrigger = caches.get(caches.size() - 1);
                        StrategyLogger.logInfo("Current behavior sequence step : " + lastFireTrigger.key + "-" + lastFireTrigger.triggerId);
                        List<String> ids = new ArrayList<>();
                        ids.add(lastFireTrigger.id + "");
                        // Deleting the row by id and saving it again keeps one row for this step
                        // instead of adding a second.
                        DatabaseManager.getInstance().deleteEvents(ids);
                        DatabaseManager.getInstance().saveEvent(lastFireTrigger);
                        continue;
                    }
                }
                //校验是否拥有更新一层序列
                if (sequenceSteps.size() >= caches.size() + 1) {
                    //根据校验激活下一层序列事件
                    TriggerStep nextStep = (TriggerStep) sequenceSteps.get(caches.size());
                    // Reached when the event is not a repeat of the current step, or also
                    // satisfies the next one. A non-null lastStep means a next step exists here.
                    StrategyLogger.logInfo("Next behavior sequence step : " + nextStep.key + "-" + nextStep.eventName);
                    // An event that matches some other step but not the next one closes this
                    // window; an event matching no step leaves it open.
                    if (!eventKey.contains(nextStep.key)) {
                        //非紧密的序列事件。如果其他序列中存在触发行为，则关闭窗口
                        boolean contains = false;
                        for (int j = 0; j < sequenceSteps.size(); j++) {
                            TriggerStep sequenceStep = (TriggerStep) sequenceSteps.get(j);
                            if (eventKey.contains(sequenceStep.key)) {
                                contains = true;
                                break;
                            }
                        }
                        if (contains) {
                            deleteRecords(caches);
                            StrategyLogger.logInfo("Non-strict behavior sequence, close window");
                        }
                        continue;
                    }
                    //校验有序性窗口期
                    long lastTime = 0;
                    // Unlike the repeat case, the gap here runs from the newest row to the current
                    // time, and an expired window is deleted.
                    EventRecord record1 = caches.get(caches.size() - 1);
                    lastTime = record1.eventTime;
                    StrategyLogger.logInfo("The time when the last action sequence was triggered " + RuleUtils.formatTime(lastTime) + " current time cycle ：" + nextStep.windowGapMillis);
                    if (lastTime != 0 && nextStep.windowGapMillis != 0 && (EventUtils.currentTime()-lastTime) > nextStep.windowGapMillis) {
                        deleteRecords(caches);
                        StrategyLogger.logInfo("Time window exceeded , delete..");
                        continue;
                    }
                    //触发序列全部成功，则关闭序列
                    if (sequenceSteps.size() - 1 == caches.size()) {
                        needDisWindows = true;
                        StrategyLogger.logInfo("Complete the action sequence and close all windows");
                        break;
                    }
                    // Otherwise the next step is saved under the same window id with the relation
                    // values, moving the window forward by one row.
                    record.triggerId = triggerId;
                    record.key = nextStep.key;
                    record.num = 1;
                    record.event = ((JSONObject) relation.second).toString();
                    DatabaseManager.getInstance().saveEvent(record);
                    StrategyLogger.logInfo("Save the current behavior sequence :" + nextStep.key + "-" + nextStep.eventName + '-' + record.triggerId);
                }
            }
        }
        //触发序列全部成功
        if (needDisWindows) {
            // Completion clears the rows of every loaded window, not just the finished one, and
            // then fires.
            List<String> removes = new ArrayList<String>();
            Iterator iterator = cacheWindows.keySet().iterator();
            while (iterator.hasNext()) {
                Integer triggerId = (Integer) iterator.next();
                List<EventRecord> caches = cacheWindows.get(triggerId);
                if (caches == null) continue;
                //删除入库记录
                for (EventRecord cache : caches) {
                    removes.add(cache.id + "");
                }
            }
            DatabaseManager.getInstance().deleteEvents(removes);
            return true;
        }
        //第一次消息：包含第一个序列行为的触发条件，则保存
        TriggerStep firstStep = (TriggerStep) sequenceSteps.get(0);
        // A first-step match opens a new window even when existing windows were just advanced or
        // refreshed. For example, with window 0 holding A, another A refreshes window 0 and also
        // opens window 1.
        boolean cacheFlag = eventKey.contains(firstStep.key);
        if (cacheFlag) {
            record.triggerId = maxKey_triggerId == -1 ? 0 : (maxKey_triggerId + 1);
            record.key = firstStep.key;
            record.num = 1;
            record.event = ((JSONObject) relation.second).toString();
            DatabaseManager.getInstance().saveEvent(record);
            StrategyLogger.logInfo("The first behavior sequence, then open window : " + record.key + '-' + record.triggerId);
        }
        return false;
    }

    /**
     * Deletes the given rows by id; callers pass one window's rows to close that window.
     */
    public static void deleteRecords(List caches) {
        List<String> remove = new ArrayList();
        for (EventRecord cache : (List<EventRecord>) caches) {
            remove.add(cache.id + "");
        }
        DatabaseManager.getInstance().deleteEvents(remove);
    }

    @Override
    public final ArrayList isCurrent() {
        // Empty list instead of null when relation properties were never parsed.
        return rules == null ? new ArrayList() : rules;
    }

    /**
     * Null without a period and the plain period without a window. Otherwise the period's bounds
     * are wrapped in a RecentPeriod together with the window.
     */
    @Override
    public final Period getRange() {
        if (periodRule == null) return null;
        if (window == null) return periodRule; //没有时间窗口，直接返回
        Pair<Long, Long> range = periodRule.getRange();
        PeriodSpec periodSpec = new PeriodSpec();
        periodSpec.startMillis = range.first;
        periodSpec.endMillis = range.second;
        return new RecentPeriod(periodSpec, window);
    }
}
