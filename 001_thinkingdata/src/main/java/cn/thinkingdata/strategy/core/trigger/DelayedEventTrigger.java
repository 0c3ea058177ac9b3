/*
 * Two-step trigger. Each check that matches step one (event A) inserts a completion row into
 * t_complete_task. When step two (event B) matches while such rows exist, the rows still within
 * the delay after their A event are deleted. The constructor builds both steps from a two-element
 * array and forces the second into a type-3 trigger with a fixed period that runs from the first
 * step's periodStart to the task end date. check always returns false; its effect lies only in
 * these database writes and deletions.
 */
package cn.thinkingdata.strategy.core.trigger;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import cn.thinkingdata.strategy.core.period.FixedPeriod;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.core.trigger.entity.RelationProp;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.storage.db.CompleteTaskRecord;
import cn.thinkingdata.strategy.storage.db.DatabaseManager;
import cn.thinkingdata.strategy.utils.StrategyLogger;
import cn.thinkingdata.strategy.utils.EventUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DelayedEventTrigger implements TriggerCheck {
    public final Task task;
    public final int pushType;
    public BaseTrigger firstTrigger;
    public BaseTrigger secondTrigger;
    public long periodEndMillis; // 结束周期.
    /**
     * Stays 0 when the delay unit is not one of the handled values.
     */
    public long delayMillis; // 事件 A 触发后，距离第二步事件条件持续时间的时间.

    public DelayedEventTrigger(Task task, JSONArray triggersArray, int pushType, String endDate) {
        this.task = task;
        this.pushType = pushType;
        // 事件数.
        int eventCount = triggersArray.length();
        // Any other array length leaves both steps null. check then only ever returns true for the
        // completion event, and accepts admits nothing else.
        if (eventCount == 2) {
            final JSONObject firstJsonb = triggersArray.optJSONObject(0);
            final JSONObject secondJsonb = triggersArray.optJSONObject(1);
            try {
                if (firstJsonb != null) {
                    final int eventTriggerType = firstJsonb.optInt("eventTriggerType");
                    final int caliberType = firstJsonb.optInt("eventTriggerCaliberType");
                    // 第一步事件触发器.
                    firstTrigger = TriggerFactory.create(task, firstJsonb, eventTriggerType, caliberType, 0);
                    if (secondJsonb != null) {
                        // 第二步事件触发器.
                        secondJsonb.put("eventTriggerType", 3);
                        secondJsonb.put("periodStart", firstJsonb.optString("periodStart"));
                        // 时间周期符号
                        final String delayTimeSymbol = secondJsonb.optString("delayTimeSymbol");
                        // 延迟时间
                        final int delayTime = secondJsonb.optInt("delayTime");
                        // Converts delayTime to milliseconds for unit 1 (days), 4 (hours) or 5
                        // (minutes); for example, 2 in hours gives 2 * 3600 * 1000 = 7,200,000.
                        // The long literals keep the product from overflowing int: 30 days is
                        // 2,592,000,000 ms.
                        switch (PeriodUnitParser.parseUnit(delayTimeSymbol)) {
                            case 1:
                                delayMillis = delayTime * 24L * 3600 * 1000;
                                break;
                            case 4:
                                delayMillis = delayTime * 3600L * 1000;
                                break;
                            case 5:
                                delayMillis = delayTime * 60L * 1000;
                                break;
                        }

                        // end time.
                        FixedPeriod period = task.periodSpan;
                        if (period != null) {
                            final Pair<Long, Long> range = period.getRange();
                            periodEndMillis = range.second;
                        }

                        secondJsonb.put("periodEnd", endDate);
                        secondJsonb.put("periodTimeSymbol", "TS02");
                        secondJsonb.put("eventTriggerCaliberType", "0");
                        secondTrigger = TriggerFactory.create(task, secondJsonb, 3, 0, 1);
                    }
                }
            } catch (Exception e) {
                StrategyLogger.logError(e);
            }
        }
    }

    @Override
    public boolean check(RuleContext ruleContext) {
        // 事件名.
        String eventName = (String) ruleContext.get("#event_name");
        // 如果是完成任务事件，直接返回.
        if (EventUtils.completeEvents[0].equals(eventName)) {
            return true;
        }

        boolean flag = false;
        if (firstTrigger != null) {
            // 事件A.
            flag = firstTrigger.check(ruleContext);
        }

        if (secondTrigger != null) {
            SQLiteOpenHelper helper = DatabaseManager.getInstance();
            ArrayList<CompleteTaskRecord> records = new ArrayList<>();
            // When the database is unavailable, records stays empty and step B is not evaluated at
            // all.
            if (!DatabaseManager.isUnavailable()) {
                Cursor cursor = null;
                try {
                    cursor = helper.getReadableDatabase()
                            .rawQuery("SELECT * FROM t_complete_task WHERE app_id=? AND client_uid=? AND task_id=?",
                                    new String[]{task.appId, task.clientUid, task.taskId});
                    while (cursor.moveToNext()) {
                        CompleteTaskRecord record = new CompleteTaskRecord();
                        record.id = cursor.getLong(cursor.getColumnIndex("id"));
                        cursor.getString(cursor.getColumnIndex("app_id"));
                        cursor.getString(cursor.getColumnIndex("client_uid"));
                        record.taskId = cursor.getString(cursor.getColumnIndex("task_id"));
                        record.event = cursor.getString(cursor.getColumnIndex("event"));
                        record.pushType = cursor.getInt(cursor.getColumnIndex("push_type"));
                        record.eventTime = cursor.getLong(cursor.getColumnIndex("event_time"));
                        record.delayTime = cursor.getLong(cursor.getColumnIndex("delay_time"));
                        records.add(record);
                    }
                } catch (Exception e) {
                    StrategyLogger.logError(e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            // 满足记录.
            ArrayList<String> legalRecords = new ArrayList<>();
            // Step B is evaluated only if this app, client and task already have completion rows.
            if (!records.isEmpty()) {
                // 事件B.
                if (secondTrigger.check(ruleContext)) {
                    for (CompleteTaskRecord record:records) {
                        // A row qualifies while the time since its A event is shorter than its
                        // stored delay. With A at 10:00 and a one-hour delay, B at 10:30 deletes
                        // the row (30 min < 60 min), while B at 11:30 leaves it.
                        if((EventUtils.currentTime() - record.eventTime) < record.delayTime){
                            legalRecords.add(record.id + "");
                        }
                    }
                    // 如果 A 触发之后，B 在 C 持续时间之内触发，不计入效果.
                    DatabaseManager.getInstance().removeCompleteTasks(legalRecords);
                }
            }
        }
        if (flag) {
            // 完成效果记录
            String props = null;
            // firstTrigger is declared as BaseTrigger, so this test only checks that it is
            // non-null. The row's event column gets the step-A relation property values found in
            // the context, as a JSON string, or null.
            if (firstTrigger instanceof BaseTrigger) {
                try {
                    JSONObject propsJsonb = new JSONObject();
                    for (RelationProp relationProp : firstTrigger.isCurrent()) {
                        String key = relationProp.columnName;
                        Object value = ruleContext.get(key);
                        if (value == null) continue;
                        propsJsonb.put(key, value);
                    }
                    props = propsJsonb.toString();
                } catch (Exception ignored) {
                }
            }
            SQLiteOpenHelper helper = DatabaseManager.getInstance();
            try {
                ContentValues values = new ContentValues();
                values.put("app_id", task.appId);
                values.put("client_uid", task.clientUid);
                values.put("task_id", task.taskId);
                values.put("event", props);
                values.put("push_type", pushType);
                values.put("event_time", EventUtils.currentTime());
                values.put("delay_time", delayMillis);
                values.put("end_time", periodEndMillis);
                // SQLiteDatabase.insert returns -1 on failure, so listeners are notified only
                // after a row was actually written.
                if (helper.getWritableDatabase().insert("t_complete_task", null, values) > 0L) {
                    DatabaseManager.notifyDataChanged();
                }
            } catch (Exception e) {
                StrategyLogger.logError(e);
            }
        }
        return false;
    }

    @Override
    public boolean accepts(String event) {
        if (EventUtils.completeEvents[0].equals(event)) {
            return true;
        }
        // Besides the completion event, an event is accepted only when both steps were built and
        // either step accepts it.
        return firstTrigger != null && secondTrigger != null && (firstTrigger.accepts(event) || secondTrigger.accepts(event));
    }

}
