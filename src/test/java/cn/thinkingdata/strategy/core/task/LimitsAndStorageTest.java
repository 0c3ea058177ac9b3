/*
 * Robolectric tests of the strategy engine's limits and its local SQLite store. They cover
 * per-task frequency limits, per-push channel touch limits, task date windows, pruning of
 * oversized tables on init, cleanup of old touch records on time calibration, and what happens
 * when the database file changes outside the engine. Each test starts an app through the shared
 * support helpers with a config built from task JSON and tracks purchase events. It then checks
 * the listener's results, the stored trigger records or raw table counts. Every test uses its own
 * app ids.
 */
package cn.thinkingdata.strategy.core.task;

import static cn.thinkingdata.strategy.StrategyTestSupport.age;
import static cn.thinkingdata.strategy.StrategyTestSupport.awaitWorker;
import static cn.thinkingdata.strategy.StrategyTestSupport.config;
import static cn.thinkingdata.strategy.StrategyTestSupport.init;
import static cn.thinkingdata.strategy.StrategyTestSupport.results;
import static cn.thinkingdata.strategy.StrategyTestSupport.task;
import static cn.thinkingdata.strategy.StrategyTestSupport.track;
import static cn.thinkingdata.strategy.StrategyTestSupport.triggerRecords;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.thinkingdata.core.receiver.TDAnalyticsObservable;
import cn.thinkingdata.strategy.StrategyTestSupport;
import cn.thinkingdata.strategy.storage.db.FrequencyLimitInfo;
import cn.thinkingdata.strategy.storage.db.StrategyDataBaseHelper;
import cn.thinkingdata.strategy.storage.db.StrategyTaskInfo;
import cn.thinkingdata.strategy.storage.db.TouchLimitInfo;
import cn.thinkingdata.strategy.storage.db.TriggerResultInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LimitsAndStorageTest {

    /**
     * Builds task t with frequency limits switched on and the given rule as the only entry of
     * ruleList. The limits are stored as a JSON string, not a nested object, so the rule text is
     * spliced into that string verbatim.
     */
    static JSONObject limited(String rule) throws Exception {
        return task("t").put("frequencyLimits", "{\"enableFrequencyLimits\":true,\"ruleList\":[" + rule + "]}");
    }

    @Test
    public void frequencyLimitHoldsBackResultsPastMaxTimes() throws Exception {
        init("app_freq_task", config(limited("{\"ruleType\":\"TASK\",\"maxTimes\":2}")));
        // Three matching purchases against maxTimes 2: the first two give results and the third is
        // held back, so the recorded outcomes for t read 6, 6 and then 2.
        for (int i = 0; i < 3; i++) {
            track("app_freq_task", "purchase", "{}");
        }
        assertEquals(2, results("app_freq_task").size());
        assertEquals(Arrays.asList(6, 6, 2), triggerRecords("app_freq_task", "t"));

        // A rolling one-day cycle that starts at midnight, with maxTimes 1, so a second purchase
        // on the same day is held back.
        init("app_freq_day", config(limited("{\"ruleType\":\"TIME_CYCLE_ROLL\",\"timeCycleUnit\":\"DAY\",\"timeCycleNumber\":1,"
                + "\"timeCycleDef\":{\"startTime\":\"00:00\"},\"maxTimes\":1}")));
        track("app_freq_day", "purchase", "{}");
        track("app_freq_day", "purchase", "{}");
        assertEquals(1, results("app_freq_day").size());
        // Aging the stored trigger times by two days (2 * 86400000 ms) puts the earlier result
        // outside the one-day cycle, so the next purchase is allowed and the count reaches 2.
        age("t_task_trigger", "trigger_time", "app_freq_day", 2 * 86400000L);
        track("app_freq_day", "purchase", "{}");
        assertEquals(2, results("app_freq_day").size());
    }

    @Test
    public void fatigueCountsTouchesPerPushIdAndChannel() throws Exception {
        // A channel touch limit of one touch per day, kept as a JSON string inside the task.
        JSONObject daily = task("t").put("enableChannelTouchLimits", true)
                .put("channelTouchLimitsRuleDef", "[{\"timeCycleNumber\":1,\"timeCycleUnit\":\"DAY\",\"maxTimes\":1}]");
        // Reparsing through toString gives a separate object, so setting taskId t2 and pushId
        // push_002 leaves the original task unchanged.
        JSONObject otherPush = new JSONObject(daily.toString()).put("taskId", "t2").put("pushId", "push_002");
        init("app_fatigue", config(daily, otherPush));
        track("app_fatigue", "purchase", "{}");
        // One purchase fires both tasks, one result each, because their pushIds are counted apart.
        assertEquals(2, results("app_fatigue").size());
        // A second purchase on the same day adds nothing, since each push has used its one daily
        // touch; task t records 6 and then 3.
        track("app_fatigue", "purchase", "{}");
        assertEquals(2, results("app_fatigue").size());
        assertEquals(Arrays.asList(6, 3), triggerRecords("app_fatigue", "t"));
    }

    @Test
    public void taskOutsideItsDatesIsNotEvaluated() throws Exception {
        // An endDate in the past stops the task before evaluation, so there is neither a result
        // nor any trigger record.
        init("app_expired", config(task("t").put("endDate", "2021-01-01 00:00:00")));
        track("app_expired", "purchase", "{}");
        assertEquals(0, results("app_expired").size());
        assertTrue(triggerRecords("app_expired", "t").isEmpty());
    }

    /**
     * Runs COUNT(*) on the readable database; the table name is concatenated into the SQL, and
     * try-with-resources closes the cursor.
     */
    static long count(String table) {
        try (Cursor cursor = StrategyDataBaseHelper.getHelper().getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    @Test
    public void initPrunesTablesBeyondTheirLimits() throws Exception {
        // The first init sets up the database helper that the inserts below go through.
        init("app_prune_first", config(task("t")));
        StrategyDataBaseHelper helper = StrategyDataBaseHelper.getHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        // All 3030 inserts run in one transaction under app id old, with 1010 rows of each kind.
        db.beginTransaction();
        for (int i = 0; i < 1010; i++) {
            StrategyTaskInfo taskInfo = new StrategyTaskInfo();
            taskInfo.appId = "old";
            taskInfo.userId = "u";
            taskInfo.taskId = "t" + i;
            taskInfo.task = "{}";
            helper.createNewTask(taskInfo);
            TriggerResultInfo result = new TriggerResultInfo();
            result.appId = "old";
            result.userId = "u";
            result.taskId = "t";
            result.key = "e1";
            helper.addTriggerResult(result);
            FrequencyLimitInfo frequency = new FrequencyLimitInfo();
            frequency.appId = "old";
            frequency.userId = "u";
            frequency.taskId = "t";
            helper.addFrequencyLimit(frequency);
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        // The second init prunes the tables: t_event and t_task_trigger end at 900 rows, and
        // t_task at 901.
        init("app_prune", config(task("t")));
        // The config that applies after the pruning stores the app's own task.
        assertEquals(901, count("t_task"));
        assertEquals(900, count("t_event"));
        assertEquals(900, count("t_task_trigger"));
    }

    @Test
    public void timeCalibrationRemovesTouchesOlderThanAMonth() throws Exception {
        init("app_cleaner", config(task("t")));
        StrategyDataBaseHelper helper = StrategyDataBaseHelper.getHelper();
        // The same touch is stored twice: the first copy is aged 32 days, then the second is added
        // and both are aged one more day, so only the second is under a month old.
        TouchLimitInfo touch = new TouchLimitInfo("app_cleaner", "push_001", "ch_1");
        helper.addTouchLimit(touch);
        age("t_channel_trigger", "trigger_time", "app_cleaner", 32L * 86400000);
        helper.addTouchLimit(touch);
        age("t_channel_trigger", "trigger_time", "app_cleaner", 86400000L);

        // The cleanup runs on the worker, so awaitWorker has to finish before the count is read.
        TDAnalyticsObservable.getInstance().onTimeCalibrated();
        awaitWorker();
        // Counting over the full range 0 to Long.MAX_VALUE leaves only the touch aged one day.
        assertEquals(1, helper.getTouchLimitCount(touch, 0, Long.MAX_VALUE));
    }

    @Test
    public void databaseChangedOutsideReadsEmptyAndTracksRisk() throws Exception {
        // A string replace raises the rule's num from 1 to 2, so one purchase alone gives no
        // result.
        init("app_risk", config(task("t").put("triggerRule", task("t").getString("triggerRule").replace("\"num\":1", "\"num\":2"))));
        track("app_risk", "purchase", "{}");
        File file = new File(StrategyDataBaseHelper.getHelper().getReadableDatabase().getPath());
        // Moving the file's modified time two minutes ahead makes the database look changed from
        // outside. setLastModified returns false if the file system refuses, and the assertion
        // catches that.
        assertTrue(file.setLastModified(file.lastModified() + 120000));
        track("app_risk", "purchase", "{}");
        awaitWorker();
        // After the change the stored data reads as empty, so the second purchase does not reach
        // num 2 and nothing is emitted.
        assertEquals(0, results("app_risk").size());
        boolean risk = false;
        // tracked is read under its own lock; the second element of each entry is the event JSON,
        // which is checked for the risk event name.
        synchronized (StrategyTestSupport.tracked) {
            for (Object[] item : StrategyTestSupport.tracked) {
                risk |= "te_ops_client_risk_record".equals(((JSONObject) item[1]).optString("#event_name"));
            }
        }
        assertTrue(risk);
    }
}
