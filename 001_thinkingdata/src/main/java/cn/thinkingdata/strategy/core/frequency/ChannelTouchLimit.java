/*
 * Enforces per-channel touch limits for a task by counting and inserting rows in the
 * t_channel_trigger table. parse turns the enableChannelTouchLimits flag and a JSON-array string
 * of rules into (DayPeriod, maxTimes) pairs, all anchored to the task's period span. The base
 * class's isReached calls countTriggers for each current period, and onTrigger stores a new row.
 * countTriggers and saveTrigger share one lazily built ChannelTriggerRecord, so either may run
 * first.
 */
package cn.thinkingdata.strategy.core.frequency;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import cn.thinkingdata.strategy.core.audience.AudienceCondition;
import cn.thinkingdata.strategy.core.period.DayPeriod;
import cn.thinkingdata.strategy.core.period.PeriodConfig;
import cn.thinkingdata.strategy.core.period.PeriodSpec;
import cn.thinkingdata.strategy.core.period.PeriodUnitParser;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.storage.db.ChannelTriggerRecord;
import cn.thinkingdata.strategy.storage.db.DatabaseManager;
import cn.thinkingdata.strategy.utils.StrategyLogger;
import cn.thinkingdata.strategy.utils.EventUtils;
import cn.thinkingdata.strategy.utils.RuleUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChannelTouchLimit extends FrequencyLimit {
    /**
     * Null until the first countTriggers or saveTrigger call builds it; later calls reuse it, so
     * changes to the task's appId, audience filter or channel after that point are not picked up.
     */
    public ChannelTriggerRecord channelRecord;

    public ChannelTouchLimit(Task task, JSONObject param) {
        super(task, param);
    }

    @Override
    public final void parse(JSONObject param) {
        this.enabled = param.optBoolean("enableChannelTouchLimits");
        if (this.enabled) {
            // The rules arrive as a string holding a JSON array; if it does not parse, the stack
            // trace is printed and enabled stays true with no rules, so isReached returns false.
            String ruleDef = param.optString("channelTouchLimitsRuleDef");
            JSONArray ruleArr = null;

            try {
                ruleArr = new JSONArray(ruleDef);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (ruleArr != null) {
                Pair range = this.task.periodSpan.getRange();
                PeriodSpec ps = new PeriodSpec();
                ps.startMillis = (Long) range.first;
                ps.endMillis = (Long) range.second;

                for (int i = 0; i < ruleArr.length(); ++i) {
                    JSONObject ruleObj;
                    if ((ruleObj = ruleArr.optJSONObject(i)) != null) {
                        // maxTimes is not filtered here: a missing value reads as 0, and since
                        // isReached tests count + 1 > maxTimes, such a rule is reached whenever
                        // its period is current and the count query succeeds.
                        int maxTimes = ruleObj.optInt("maxTimes");

                        PeriodConfig config = new PeriodConfig();
                        config.count = ruleObj.optInt("timeCycleNumber");
                        config.unit = PeriodUnitParser.parseUnit(ruleObj.optString("timeCycleUnit"));
                        this.rules.add(new Pair(new DayPeriod(ps, config), maxTimes));
                    }
                }
            }

        }
    }

    @Override
    public final int countTriggers(long start, long end) {
        if (this.channelRecord == null) {
            String appId = this.task.appId;
            AudienceCondition audienceFilter = this.task.audienceFilter;
            String filterStr;
            // With no audience filter an empty condition string is used; otherwise the filter is
            // resolved with a null argument.
            if (audienceFilter == null) {
                filterStr = "";
            } else {
                filterStr = audienceFilter.resolveCondition(null);
            }
            this.channelRecord = new ChannelTriggerRecord(appId, filterStr, this.task.channelId);
        }

        ChannelTriggerRecord record = this.channelRecord;
        StrategyLogger.logInfo("Touch Limit PushID: " + record.pushId + " Start : " + RuleUtils.formatTime(start) + " End : " + RuleUtils.formatTime(end));
        SQLiteOpenHelper helper = DatabaseManager.getHelper();
        // -1 tells isReached to skip this rule rather than treat it as reached.
        if (DatabaseManager.isUnavailable()) {
            return -1;
        } else {
            Cursor cursor = null;

            int failed;
            try {
                SQLiteDatabase db = helper.getReadableDatabase();
                // Both bounds are inclusive and passed as decimal strings, so a trigger exactly at
                // start or end is counted.
                cursor = db.rawQuery("SELECT COUNT(*) FROM t_channel_trigger WHERE app_id=? AND push_id=?  AND channel_id=?  AND trigger_time>=?  AND trigger_time<=?", new String[]{record.appId, record.pushId, record.channelId, start + "", end + ""});
                cursor.moveToFirst();
                int result = cursor.getInt(0);
                return result;
            } catch (Exception e) {
                StrategyLogger.logError(e);
                // Query failures are logged and reported as -1, the same as an unavailable
                // database.
                failed = -1;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }

            return failed;
        }
    }

    @Override
    public final void saveTrigger() {
        SQLiteOpenHelper helper = DatabaseManager.getHelper();
        if (this.channelRecord == null) {
            String appId = this.task.appId;
            AudienceCondition filter = this.task.audienceFilter;
            String filterStr;
            if (filter == null) {
                filterStr = "";
            } else {
                filterStr = filter.resolveCondition(null);
            }

            this.channelRecord = new ChannelTriggerRecord(appId, filterStr, this.task.channelId);
        }

        ChannelTriggerRecord triggerRecord = this.channelRecord;
        try {
            ContentValues cv = new ContentValues();
            cv.put("app_id", triggerRecord.appId);
            cv.put("push_id", triggerRecord.pushId);
            cv.put("channel_id", triggerRecord.channelId);
            cv.put("trigger_time", EventUtils.currentTime());
            // insert returns the new row id, or -1 on failure, so onRecordInserted runs only for a
            // written row; exceptions are logged and not rethrown.
            long ret = helper.getWritableDatabase().insert("t_channel_trigger", null, cv);
            if (ret > 0L) {
                DatabaseManager.onRecordInserted();
            }
        } catch (Exception exception) {
            StrategyLogger.logError(exception);
        }
    }

    /**
     * Overrides the base version so a trigger is saved even when enabled is false or no rules were
     * parsed.
     */
    @Override
    public final void onTrigger() {
        this.saveTrigger();
    }

}
