package cn.thinkingdata.strategy.core.trigger.timer;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import cn.thinkingdata.strategy.core.task.StrategyTaskManager;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.storage.db.CompleteTaskRecord;
import cn.thinkingdata.strategy.storage.db.DatabaseManager;
import cn.thinkingdata.strategy.utils.DebugLog;
import cn.thinkingdata.strategy.utils.EventUtils;

import java.util.ArrayList;
import java.util.List;

/***
 * 任务生命周期结束判断类
 */
public final class CompleteTaskChecker implements Runnable {
    /**
     * When true, only records with push_type 2 count as due, and due records of other types stay
     * in the table.
     */
    public final boolean pushTypeOnly;

    public final TriggerTimer state;

    public CompleteTaskChecker(TriggerTimer state, boolean pushTypeOnly) {
        this.state = state;
        this.pushTypeOnly = pushTypeOnly;
    }

    @Override
    public final void run() {
        try {
            // 查询数据库获取未结束的定时任务
            SQLiteOpenHelper helper = DatabaseManager.getInstance();
            String appId = state.appId;
            String clientUid = state.clientUid;
            List<CompleteTaskRecord> records;
            // With the database disabled the record list is empty, so nothing is deleted or
            // triggered.
            if (DatabaseManager.isDisabled()) {
                records = new ArrayList<CompleteTaskRecord>();
            } else {
                Cursor cursor = null;
                List<CompleteTaskRecord> queried = new ArrayList<CompleteTaskRecord>();
                // If the query fails, the error is logged and any rows read before the failure are
                // still used.
                try {
                    cursor = helper.getReadableDatabase()
                            .rawQuery("SELECT * FROM t_complete_task WHERE app_id=? AND client_uid=?",
                                    new String[]{appId, clientUid});
                    while (cursor.moveToNext()) {
                        CompleteTaskRecord record = new CompleteTaskRecord();
                        record.id = cursor.getLong(cursor.getColumnIndex("id"));
                        cursor.getString(cursor.getColumnIndex("app_id"));
                        cursor.getString(cursor.getColumnIndex("client_uid"));
                        record.taskId = cursor.getString(cursor.getColumnIndex("task_id"));
                        record.pushType = cursor.getInt(cursor.getColumnIndex("push_type"));
                        record.eventTime = cursor.getLong(cursor.getColumnIndex("event_time"));
                        record.delayTime = cursor.getLong(cursor.getColumnIndex("delay_time"));
                        record.endTime = cursor.getLong(cursor.getColumnIndex("end_time"));
                        queried.add(record);
                    }
                } catch (Exception e) {
                    DebugLog.error(e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                records = queried;
            }
            //查询到时间到期的任务ID
            List<String> taskIds = new ArrayList<String>();
            List<CompleteTaskRecord> curRecords = new ArrayList<CompleteTaskRecord>();

            int size = records.size();
            for (int i = 0; i < size; i++) {
                CompleteTaskRecord record = records.get(i);
                // A record is due once eventTime + delayTime has passed and endTime has not. For
                // example, event 1000, delay 500 and end 3000 is due for current times 1501
                // through 3000.
                long triggerTime = record.eventTime + record.delayTime;
                long curTime = EventUtils.currentTime();
                if (triggerTime < curTime  && curTime <= record.endTime) {
                    if (pushTypeOnly) {
                        if (record.pushType == 2) {
                            // Several records may share a task ID, so each task is triggered once
                            // per run.
                            if (!taskIds.contains(record.taskId)) {
                                taskIds.add(record.taskId);
                            }
                            if (!curRecords.contains(record)) {
                                curRecords.add(record);
                            }
                        }
                    } else {
                        if (!taskIds.contains(record.taskId)) {
                            taskIds.add(record.taskId);
                        }
                        if (!curRecords.contains(record)) {
                            curRecords.add(record);
                        }
                    }
                }
            }
            // 把到期的定时任务从未结束定时任务列表中删除
            List<String> deleteRecord = new ArrayList<String>();
            int size1 = curRecords.size();
            // Every stored record with the same taskId and matchKey as a due record is deleted,
            // not only the due one, so the same id can be added more than once.
            for (int i = 0; i < size1; i++) {
                CompleteTaskRecord curRecord = curRecords.get(i);
                int size2 = records.size();
                for (int j = 0; j < size2; j++) {
                    CompleteTaskRecord record = records.get(j);
                    if (TextUtils.equals(curRecord.taskId, record.taskId) && TextUtils.equals(curRecord.matchKey, record.matchKey)) {
                        deleteRecord.add(record.id + "");
                    }
                }
            }
            DatabaseManager.getInstance().deleteCompleteTasks(deleteRecord);

            // 执行到期的定时待办
            // 对每个到期任务触发完成事件
            int taskSize = taskIds.size();
            // Tasks no longer held by the manager are skipped, but their records were already
            // deleted above.
            for (int i = 0; i < taskSize; i++) {
                String taskId = taskIds.get(i);
                StrategyTaskManager taskMgr = StrategyTaskManager.getInstance(state.appId);
                Task task = (Task) taskMgr.tasksById.get(taskId);
                if (task != null) {
                    RuleContext ruleParams = EventUtils.buildEventProperties(taskMgr.appId);
                    ruleParams.put("#event_name", "ta_complete_event");
                    taskMgr.triggerTask(task, "ta_complete_event", ruleParams, 0L);
                }
            }
        } catch (Throwable ex) {
            // Any throwable, checked or not, leaves run() as it is instead of being wrapped.
            throw CompleteTaskChecker.<RuntimeException>sneakyThrow(ex);
        }
    }

    // 原样抛出异常，不要求在 run() 上声明受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
