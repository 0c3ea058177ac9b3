/*
 * Turns a task's per-channel touch rules into sliding time windows, each paired with its maxTimes,
 * and keeps the trigger history for those rules in the t_channel_trigger table. parseRules fills
 * the inherited rules list. countTriggers counts the stored rows for this task's channel key
 * inside a given window, and saveTrigger (or recordTrigger) appends a row stamped with the current
 * time. Both database methods build the same cached ChannelKey on first use, so counts and inserts
 * match on the same key fields.
 */
package cn.thinkingdata.strategy.core.frequency;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import cn.thinkingdata.strategy.core.period.DayPeriod;
import cn.thinkingdata.strategy.core.period.HourPeriod;
import cn.thinkingdata.strategy.core.period.MinutePeriod;
import cn.thinkingdata.strategy.core.period.PeriodConfig;
import cn.thinkingdata.strategy.core.period.TimeRange;
import cn.thinkingdata.strategy.core.period.TimeUnitParser;
import cn.thinkingdata.strategy.core.period.WeekPeriod;
import cn.thinkingdata.strategy.core.task.TaskConfig;
import cn.thinkingdata.strategy.storage.db.ChannelKey;
import cn.thinkingdata.strategy.storage.db.StrategyDbManager;
import cn.thinkingdata.strategy.utils.AnalyticsUtils;
import cn.thinkingdata.strategy.utils.Logger;
import cn.thinkingdata.strategy.utils.TimeFormatUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChannelTouchLimiter extends FrequencyRule {
    /**
     * Built on the first count or save from the task's app id, resolved audience and channel id,
     * then reused; null until then.
     */
    public ChannelKey channelKey;

    public ChannelTouchLimiter(TaskConfig taskConfig, JSONObject json) {
        super(taskConfig, json);
    }

    @Override
    public final void parseRules(JSONObject json) {
        // When the flag is false or missing, no rules are added and the rule definition is not
        // read.
        this.enabled = json.optBoolean("enableChannelTouchLimits");
        if (this.enabled) {
            String ruleDef = json.optString("channelTouchLimitsRuleDef");
            JSONArray ruleArray = null;
            try {
                // A malformed definition only prints the stack trace: enabled stays true, but this
                // call adds no rules.
                ruleArray = new JSONArray(ruleDef);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (ruleArray != null) {
                // All rules share one TimeRange copied from the task period's current range, so
                // each window stores the task bounds as its start and end.
                Pair<Long, Long> range = this.task.period.getRange();
                TimeRange timeRange = new TimeRange();
                timeRange.endMillis = range.second;
                timeRange.startMillis = range.first;
                for (int i = 0; i < ruleArray.length(); i++) {
                    JSONObject ruleJson = ruleArray.optJSONObject(i);
                    if (ruleJson != null) {
                        int maxTimes = ruleJson.optInt("maxTimes");
                        PeriodConfig periodConfig = new PeriodConfig();
                        periodConfig.number = ruleJson.optInt("timeCycleNumber");
                        periodConfig.unit = TimeUnitParser.parseUnit(ruleJson.optString("timeCycleUnit"));
                        // The codes come from TimeUnitParser: 2 week, 1 day, 4 hour, 5 minute.
                        // Month (3) and unrecognised units (0) match no branch, so that entry is
                        // dropped.
                        if (periodConfig.unit == 2) {
                            this.rules.add(new Pair<>(new WeekPeriod(timeRange, periodConfig), maxTimes));
                        } else if (periodConfig.unit == 1) {
                            this.rules.add(new Pair<>(new DayPeriod(timeRange, periodConfig), maxTimes));
                        } else if (periodConfig.unit == 4) {
                            this.rules.add(new Pair<>(new HourPeriod(timeRange, periodConfig), maxTimes));
                        } else if (periodConfig.unit == 5) {
                            this.rules.add(new Pair<>(new MinutePeriod(timeRange, periodConfig), maxTimes));
                        }
                    }
                }
            }
        }
    }

    @Override
    public final int countTriggers(long startTime, long endTime) {
        // The audience is resolved with a null argument; a task without an audience puts an empty
        // string in its place.
        if (this.channelKey == null) {
            this.channelKey = new ChannelKey(this.task.appId, this.task.audience == null ? "" : this.task.audience.resolve(null), this.task.channelId);
        }
        ChannelKey channelKey = this.channelKey;
        Logger.log("Touch Limit PushID: " + channelKey.pushId + " Start : " + TimeFormatUtils.format(startTime) + " End : " + TimeFormatUtils.format(endTime));
        SQLiteOpenHelper helper = StrategyDbManager.getHelper();
        // Returns -1, the same value as a failed query, so a negative result means the count is
        // unknown, not zero.
        if (StrategyDbManager.isBlocked()) {
            return -1;
        }
        Cursor cursor = null;
        try {
            // Both bounds are inclusive and passed as decimal strings. COUNT(*) always yields one
            // row, so moveToFirst followed by getInt(0) reads the total.
            cursor = helper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM t_channel_trigger WHERE app_id=? AND push_id=?  AND channel_id=?  AND trigger_time>=?  AND trigger_time<=?", new String[]{channelKey.appId, channelKey.pushId, channelKey.channelId, startTime + "", endTime + ""});
            cursor.moveToFirst();
            return cursor.getInt(0);
        } catch (Exception e) {
            Logger.log(e);
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public final void saveTrigger() {
        SQLiteOpenHelper helper = StrategyDbManager.getHelper();
        if (this.channelKey == null) {
            this.channelKey = new ChannelKey(this.task.appId, this.task.audience == null ? "" : this.task.audience.resolve(null), this.task.channelId);
        }
        ChannelKey channelKey = this.channelKey;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("app_id", channelKey.appId);
            contentValues.put("push_id", channelKey.pushId);
            contentValues.put("channel_id", channelKey.channelId);
            contentValues.put("trigger_time", AnalyticsUtils.currentTime());
            // SQLiteDatabase.insert returns the new row id, or -1 on error, so the manager is
            // notified only for a stored row. Exceptions are logged and that trigger goes
            // unrecorded.
            if (helper.getWritableDatabase().insert("t_channel_trigger", null, contentValues) > 0) {
                StrategyDbManager.notifyInserted();
            }
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    @Override
    public final void recordTrigger() {
        saveTrigger();
    }
}
