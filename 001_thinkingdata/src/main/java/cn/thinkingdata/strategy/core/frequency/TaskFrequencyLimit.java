/*
 * Enforces a per-user limit on how often one task may fire, using the t_task_trigger table. parse
 * reads a JSON string under frequencyLimits and turns at most its first rule into a single
 * (Period, maxTimes) pair whose period type depends on ruleType, anchored to the task's period
 * span. The base class's isReached calls countTriggers for the rule's current range, and onTrigger
 * calls saveTrigger to store a row when the limit is enabled and has a rule. Both methods share
 * one lazily built TriggerRecord.
 */
package cn.thinkingdata.strategy.core.frequency;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import cn.thinkingdata.strategy.core.period.CurrentPeriod;
import cn.thinkingdata.strategy.core.period.CyclePeriod;
import cn.thinkingdata.strategy.core.period.FixedPeriod;
import cn.thinkingdata.strategy.core.period.MonthPeriod;
import cn.thinkingdata.strategy.core.period.Period;
import cn.thinkingdata.strategy.core.period.PeriodConfig;
import cn.thinkingdata.strategy.core.period.PeriodSpec;
import cn.thinkingdata.strategy.core.period.PeriodUnitParser;
import cn.thinkingdata.strategy.core.period.RecentPeriod;
import cn.thinkingdata.strategy.core.period.WeekPeriod;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.storage.db.DatabaseManager;
import cn.thinkingdata.strategy.storage.db.TriggerRecord;
import cn.thinkingdata.strategy.utils.StrategyLogger;
import cn.thinkingdata.strategy.utils.EventUtils;
import cn.thinkingdata.strategy.utils.RuleUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TaskFrequencyLimit extends FrequencyLimit {
    /**
     * Null until countTriggers or saveTrigger first builds it; its values are then reused on every
     * later call.
     */
    public TriggerRecord triggerRecord;

    public TaskFrequencyLimit(Task task, JSONObject param) {
        super(task, param);
    }

    /**
     * 解析频控规则
     * @param param task 结构中的 frequencyLimits 字段
     */
    @Override
    public final void parse(JSONObject param) throws JSONException {
        // {"enableFrequencyLimits":true/false, "ruleList": [{"ruleType": "TASK", "maxTimes": 5}, {"ruleType": "TIME_CYCLE_ROLL", "maxTimes": 5}]}
        // 解析 frequencyLimits 字段
        String observeFreqLimitStr = param.optString("frequencyLimits");
        // frequencyLimits is itself a JSON string; if it is missing or invalid this line throws,
        // the base constructor swallows the exception, and enabled stays false.
        JSONObject jsonObject = new JSONObject(observeFreqLimitStr);
        this.enabled = jsonObject.optBoolean("enableFrequencyLimits");
        if (this.enabled) {
            // 只解析第0条触发规则
            JSONArray ruleArr = jsonObject.optJSONArray("ruleList");
            if (ruleArr != null && ruleArr.length() > 0) {
                JSONObject ruleObj = ruleArr.optJSONObject(0);
                if (ruleObj != null) {
                    int maxTimes = ruleObj.optInt("maxTimes");
                    Period period = null;
                    try {
                        String ruleType = ruleObj.optString("ruleType");
                        FixedPeriod periodSpan = this.task.periodSpan;
                        // With no task period span no rule is built, so isReached returns false
                        // and onTrigger saves nothing even when enabled.
                        if (periodSpan != null) {
                            Pair<Long, Long> range = periodSpan.getRange();
                            PeriodSpec ps = new PeriodSpec();
                            ps.startMillis = range.first;
                            ps.endMillis = range.second;
                            // An unknown or empty ruleType matches no case and leaves period null,
                            // so no rule is added.
                            switch (ruleType) {
                                case "CLIENT_START": {
                                    // CLIENT_START takes no count or unit and is built from the
                                    // task span alone.
                                    period = new CurrentPeriod(ps);
                                }
                                break;
                                case "TIME_CYCLE": {
                                    PeriodConfig config = new PeriodConfig();
                                    config.count = ruleObj.optInt("timeCycleNumber");
                                    config.unit = PeriodUnitParser.parseUnit(ruleObj.optString("timeCycleUnit"));
                                    period = new RecentPeriod(ps, config);
                                }
                                break;
                                case "TIME_CYCLE_ROLL": {
                                    PeriodConfig config = new PeriodConfig();
                                    config.count = ruleObj.optInt("timeCycleNumber");
                                    config.unit = PeriodUnitParser.parseUnit(ruleObj.optString("timeCycleUnit"));
                                    JSONObject timeCycleDef = ruleObj.optJSONObject("timeCycleDef");
                                    if (timeCycleDef != null) {
                                        // startDay and startTime are read only when timeCycleDef
                                        // is present; otherwise config keeps its defaults for
                                        // them.
                                        config.day = timeCycleDef.optInt("startDay");
                                        RuleUtils.parsePeriod(timeCycleDef.optString("startTime"), config);
                                    }
                                    // Only units 1, 2 and 3 produce a period, as cycle, week and
                                    // month periods; any other parsed unit leaves period null and
                                    // the rule is dropped.
                                    if (config.unit == 1) {
                                        // 周期 (天)
                                        period = new CyclePeriod(ps, config);
                                    } else if (config.unit == 2) {
                                        // 周期 (周)
                                        period = new WeekPeriod(ps, config);
                                    } else if (config.unit == 3) {
                                        // 周期 (月)
                                        period = new MonthPeriod(ps, config);
                                    }
                                }
                                break;
                                case "TASK": {
                                    // TASK uses a FixedPeriod built from the task span itself.
                                    period = new FixedPeriod(ps);
                                }
                                break;
                            }
                        }

                    } catch (Exception e) {
                        // Any failure while building the period is printed and leaves period null,
                        // so the rule is dropped instead of failing parse.
                        e.printStackTrace();
                    }
                    // A maxTimes of 0 or below, including a missing value, drops the rule.
                    if (period != null && maxTimes > 0) {
                        this.rules.add(new Pair(period, maxTimes));
                    }
                }
            }
        }
    }

    /**
     * 获得时间范围内的触发次数
     */
    @Override
    public final int countTriggers(long start, long end) {
        int count;
        if (this.triggerRecord == null) {
            this.triggerRecord = new TriggerRecord();
            this.triggerRecord.appId = this.task.appId;
            // clientUid comes from this.taskId, which the base constructor copies from
            // task.clientUid, while the record's taskId is task.taskId.
            this.triggerRecord.clientUid = this.taskId;
            this.triggerRecord.taskId = this.task.taskId;
        }

        TriggerRecord triggerRecord = this.triggerRecord;
        StrategyLogger.logInfo("Frequency Limit UserID: " + triggerRecord.clientUid + " Start : " + RuleUtils.formatTime(start) + " End : " + RuleUtils.formatTime(end));
        SQLiteOpenHelper helper = DatabaseManager.getHelper();
        if (DatabaseManager.isUnavailable()) {
            // -1 makes isReached skip the rule rather than treat it as reached.
            return -1;
        } else {
            Cursor cursor = null;
            int result;
            try {
                SQLiteDatabase db = helper.getReadableDatabase();
                // 查询当前 task 所有的触发记录, 判断是否达到了限流
                cursor = db.rawQuery("SELECT COUNT(*) FROM t_task_trigger WHERE app_id=? AND client_uid=?  AND task_id=?  AND trigger_time>=?  AND trigger_time<=?", new String[]{triggerRecord.appId, triggerRecord.clientUid, triggerRecord.taskId, start + "", end + ""});
                cursor.moveToFirst();
                count = cursor.getInt(0);
                return count;
            } catch (Exception e) {
                StrategyLogger.logError(e);
                // Query errors are logged and mapped to -1, like an unavailable database.
                result = -1;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }

            return result;
        }
    }

    /**
     * 保存触发记录
     */
    @Override
    public final void saveTrigger() {
        SQLiteOpenHelper helper = DatabaseManager.getHelper();
        if (this.triggerRecord == null) {
            this.triggerRecord = new TriggerRecord();
            this.triggerRecord.appId = this.task.appId;
            this.triggerRecord.clientUid = this.taskId;
            this.triggerRecord.taskId = this.task.taskId;
        }

        TriggerRecord record = this.triggerRecord;
        try {
            ContentValues cv = new ContentValues();
            cv.put("app_id", record.appId);
            cv.put("client_uid", record.clientUid);
            cv.put("task_id", record.taskId);
            cv.put("trigger_time", EventUtils.currentTime());
            // insert returns -1 on failure, so onRecordInserted runs only after a row was written;
            // any exception is logged, not rethrown.
            long ret = helper.getWritableDatabase().insert("t_task_trigger", null, cv);
            if (ret > 0L) {
                DatabaseManager.onRecordInserted();
            }
        } catch (Exception e) {
            StrategyLogger.logError(e);
        }
    }

}
