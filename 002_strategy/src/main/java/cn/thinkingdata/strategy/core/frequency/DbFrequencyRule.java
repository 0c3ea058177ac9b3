/*
 * Frequency limit backed by the SQLite t_task_trigger table. parseRules turns the first entry of a
 * strategy's "frequencyLimits" JSON into one Period paired with a maximum count. saveTrigger
 * inserts a row stamped with the current time, and countTriggers counts rows for the same app,
 * user and task within a window. FrequencyRule calls parseRules from its constructor and compares
 * the count with the limit in isLimitExceeded; the TriggerRecord supplying the three keys is built
 * on first save or count and then reused.
 */
package cn.thinkingdata.strategy.core.frequency;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import cn.thinkingdata.strategy.core.period.DailyCyclePeriod;
import cn.thinkingdata.strategy.core.period.FixedPeriod;
import cn.thinkingdata.strategy.core.period.HourCyclePeriod;
import cn.thinkingdata.strategy.core.period.MinuteCyclePeriod;
import cn.thinkingdata.strategy.core.period.MonthCyclePeriod;
import cn.thinkingdata.strategy.core.period.Period;
import cn.thinkingdata.strategy.core.period.PeriodConfig;
import cn.thinkingdata.strategy.core.period.ProviderPeriod;
import cn.thinkingdata.strategy.core.period.RecentPeriod;
import cn.thinkingdata.strategy.core.period.TimeRange;
import cn.thinkingdata.strategy.core.period.TimeUnitParser;
import cn.thinkingdata.strategy.core.period.WeekCyclePeriod;
import cn.thinkingdata.strategy.core.task.TaskConfig;
import cn.thinkingdata.strategy.storage.db.StrategyDbManager;
import cn.thinkingdata.strategy.storage.db.TriggerRecord;
import cn.thinkingdata.strategy.utils.AnalyticsUtils;
import cn.thinkingdata.strategy.utils.Logger;
import cn.thinkingdata.strategy.utils.TimeFormatUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DbFrequencyRule extends FrequencyRule {
    /**
     * Holds appId, userId and taskId for inserts and queries; null until saveTrigger or
     * countTriggers first runs.
     */
    public TriggerRecord record;

    public DbFrequencyRule(TaskConfig task, JSONObject strategy) {
        super(task, strategy);
    }

    @Override
    public final void parseRules(JSONObject strategy) throws JSONException {
        // frequencyLimits is a JSON string inside the strategy; when it is absent, optString gives
        // "" and new JSONObject throws, which the FrequencyRule constructor swallows, so enabled
        // stays false.
        String limits = strategy.optString("frequencyLimits");
        JSONObject limitJson = new JSONObject(limits);
        this.enabled = limitJson.optBoolean("enableFrequencyLimits");
        if (this.enabled) {
            JSONArray ruleList = limitJson.optJSONArray("ruleList");
            // Only the first ruleList entry is read; an enabled limit with an empty or missing
            // list adds no rule, so nothing is recorded or limited.
            if (ruleList != null && ruleList.length() > 0) {
                JSONObject rule = ruleList.optJSONObject(0);
                if (rule != null) {
                    int maxTimes = rule.optInt("maxTimes");
                    Period period = null;

                    try {
                        String ruleType = rule.optString("ruleType");
                        FixedPeriod taskPeriod = this.task.fixedPeriod;
                        // Every period is bounded by the task's fixed period; without one, no rule
                        // is added.
                        if (taskPeriod == null) {
                            period = null;
                        } else {
                            // The range Pair is untyped, so its ends are cast to Long for the
                            // TimeRange.
                            Pair range = taskPeriod.getRange();
                            TimeRange timeRange = new TimeRange();
                            timeRange.startMillis = (Long)range.first;
                            timeRange.endMillis = (Long)range.second;
                            PeriodConfig config;
                            // ruleType picks the window: TASK uses the task range itself,
                            // TIME_CYCLE a RecentPeriod of timeCycleNumber units, CLIENT_START a
                            // ProviderPeriod, and TIME_CYCLE_ROLL a cycle class chosen by unit;
                            // any other type leaves period null.
                            switch(ruleType) {
                                case "TASK":
                                    period = new FixedPeriod(timeRange);
                                    break;
                                case "TIME_CYCLE":
                                    config = new PeriodConfig();
                                    config.number = rule.optInt("timeCycleNumber");
                                    config.unit = TimeUnitParser.parse(rule.optString("timeCycleUnit"));
                                    period = new RecentPeriod(timeRange, config);
                                    break;
                                case "CLIENT_START":
                                    period = new ProviderPeriod(timeRange);
                                    break;
                                case "TIME_CYCLE_ROLL":
                                    config = new PeriodConfig();
                                    config.number = rule.optInt("timeCycleNumber");
                                    config.unit = TimeUnitParser.parse(rule.optString("timeCycleUnit"));
                                    JSONObject cycleDef = rule.optJSONObject("timeCycleDef");
                                    if (cycleDef != null) {
                                        // Start day and start time are applied only when
                                        // timeCycleDef is present; otherwise they stay as the new
                                        // PeriodConfig left them.
                                        config.day = cycleDef.optInt("startDay");
                                        TimeFormatUtils.parseStartTime(cycleDef.optString("startTime"), config);
                                    }

                                    // Units 1 to 5 map to the daily, weekly, monthly, hour and
                                    // minute cycle classes; any other value leaves period null.
                                    switch(config.unit) {
                                        case 1:
                                            period = new DailyCyclePeriod(timeRange, config);
                                            break;
                                        case 2:
                                            period = new WeekCyclePeriod(timeRange, config);
                                            break;
                                        case 3:
                                            period = new MonthCyclePeriod(timeRange, config);
                                            break;
                                        case 4:
                                            period = new HourCyclePeriod(timeRange, config);
                                            break;
                                        case 5:
                                            period = new MinuteCyclePeriod(timeRange, config);
                                    }
                            }
                        }
                    } catch (Exception e) {
                        // A failure while building the period is printed and leaves period null,
                        // so this rule is dropped instead of failing the whole parse.
                        e.printStackTrace();
                    }

                    // A maxTimes that is zero, negative or missing (optInt gives 0) also drops the
                    // rule.
                    if (period != null && maxTimes > 0) {
                        this.rules.add(new Pair(period, maxTimes));
                    }

                }
            }
        }
    }

    @Override
    public final void saveTrigger() {
        StrategyDbManager dbManager = StrategyDbManager.getInstance();
        if (this.record == null) {
            this.record = new TriggerRecord();
            this.record.appId = this.task.appId;
            this.record.userId = this.userId;
            this.record.taskId = this.task.taskId;
        }

        TriggerRecord current = this.record;
        try {
            ContentValues values = new ContentValues();
            values.put("app_id", current.appId);
            values.put("client_uid", current.userId);
            values.put("task_id", current.taskId);
            values.put("trigger_time", AnalyticsUtils.getCurrentTime());
            // insert returns the new row ID, or -1 on error, so onDataInserted runs only after a
            // row was written; exceptions are logged and that trigger is not stored.
            if (dbManager.getWritableDatabase().insert("t_task_trigger", null, values) > 0L) {
                StrategyDbManager.onDataInserted();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    public final int countTriggers(long start, long end) {
        if (this.record == null) {
            this.record = new TriggerRecord();
            this.record.appId = this.task.appId;
            this.record.userId = this.userId;
            this.record.taskId = this.task.taskId;
        }

        TriggerRecord current = this.record;
        Logger.log("Frequency Limit UserID: " + current.userId + " Start : " + TimeFormatUtils.format(start)
                + " End : " + TimeFormatUtils.format(end));
        StrategyDbManager dbManager = StrategyDbManager.getInstance();
        String appId = current.appId;
        String userId = current.userId;
        String taskId = current.taskId;
        // -1 signals failure to FrequencyRule, which then skips this rule instead of counting it.
        if (StrategyDbManager.isDatabaseUnavailable()) {
            return -1;
        } else {
            Cursor c = null;
            try {
                SQLiteDatabase database = dbManager.getReadableDatabase();
                // Both bounds are inclusive, e.g. start 1000 and end 2000 match rows with
                // trigger_time from 1000 through 2000.
                String[] args = new String[]{appId, userId, taskId, start + "", end + ""};
                c = database.rawQuery("SELECT COUNT(*) FROM t_task_trigger WHERE app_id=? AND client_uid=?  AND task_id=?  AND trigger_time>=?  AND trigger_time<=?", args);
                // COUNT(*) always yields one row, so column 0 after moveToFirst is the count, 0
                // when nothing matches.
                c.moveToFirst();
                return c.getInt(0);
            } catch (Exception e) {
                Logger.error(e);
                return -1;
            } finally {
                // The cursor is closed on every path, including after the return.
                if (c != null) {
                    c.close();
                }
            }
        }
    }

}
