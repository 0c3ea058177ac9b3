package cn.thinkingdata.strategy.core.trigger.timer;

import android.text.TextUtils;

import cn.thinkingdata.strategy.core.task.StrategyTask;
import cn.thinkingdata.strategy.core.task.TaskScheduler;
import cn.thinkingdata.strategy.rules.api.Facts;
import cn.thinkingdata.strategy.storage.db.CompleteTaskInfo;
import cn.thinkingdata.strategy.storage.db.StrategyDataBaseHelper;
import cn.thinkingdata.strategy.utils.AnalyticUtils;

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

    public final TimerTrigger timer;

    public CompleteTaskChecker(TimerTrigger timer, boolean pushTypeOnly) {
        this.timer = timer;
        this.pushTypeOnly = pushTypeOnly;
    }

    @Override
    public final void run() {
        try {
            // 查询数据库获取未结束的定时任务
            // With the database modified outside the library the record list is empty, so
            // nothing is deleted or triggered.
            List<CompleteTaskInfo> records = StrategyDataBaseHelper.getHelper().getCompleteTaskList(timer.appId, timer.clientUid);
            //查询到时间到期的任务ID
            List<String> taskIds = new ArrayList<String>();
            List<CompleteTaskInfo> dueRecords = new ArrayList<CompleteTaskInfo>();

            for (int i = 0; i < records.size(); i++) {
                CompleteTaskInfo record = records.get(i);
                // A record is due once eventTime + delayTime has passed and endTime has not. For
                // example, trigger 1000, delay 500 and end 3000 is due for current times 1501
                // through 3000.
                long triggerTime = record.triggerTimeStamp + record.delayTimeStamp;
                long curTime = AnalyticUtils.getCurrentTimeStamp();
                if (triggerTime < curTime  && curTime <= record.endTimeStamp) {
                    if (pushTypeOnly) {
                        if (record.pushType == 2) {
                            // Several records may share a task ID, so each task is triggered once
                            // per run.
                            if (!taskIds.contains(record.taskId)) {
                                taskIds.add(record.taskId);
                            }
                            if (!dueRecords.contains(record)) {
                                dueRecords.add(record);
                            }
                        }
                    } else {
                        if (!taskIds.contains(record.taskId)) {
                            taskIds.add(record.taskId);
                        }
                        if (!dueRecords.contains(record)) {
                            dueRecords.add(record);
                        }
                    }
                }
            }
            // 把到期的定时任务从未结束定时任务列表中删除
            List<String> deleteRecord = new ArrayList<String>();
            // Every stored record with the same taskId and eventProperties as a due record is deleted,
            // not only the due one, so the same id can be added more than once.
            for (int i = 0; i < dueRecords.size(); i++) {
                CompleteTaskInfo dueRecord = dueRecords.get(i);
                for (int j = 0; j < records.size(); j++) {
                    CompleteTaskInfo record = records.get(j);
                    if (TextUtils.equals(dueRecord.taskId, record.taskId) && TextUtils.equals(dueRecord.eventProperties, record.eventProperties)) {
                        deleteRecord.add(record._id + "");
                    }
                }
            }
            StrategyDataBaseHelper.getHelper().deleteCompleteTaskByIds(deleteRecord);

            // 执行到期的定时待办
            // 对每个到期任务触发完成事件
            // Tasks no longer held by the manager are skipped, but their records were already
            // deleted above.
            for (int i = 0; i < taskIds.size(); i++) {
                String taskId = taskIds.get(i);
                TaskScheduler scheduler = TaskScheduler.getInstance(timer.appId);
                StrategyTask task = scheduler.tasks.get(taskId);
                if (task != null) {
                    Facts facts = AnalyticUtils.buildAnalyticPresetFacts(scheduler.appId);
                    facts.put("#event_name", AnalyticUtils.COMPLETE_EVENT_NAME);
                    scheduler.evaluateTask(task, AnalyticUtils.COMPLETE_EVENT_NAME, facts, 0L);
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
