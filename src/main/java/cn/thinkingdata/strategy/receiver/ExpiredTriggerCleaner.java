/*
 * Deletes stored touch-limit rows whose time is 31 days or more before now. The delete call takes
 * only the cutoff and no app id, while the stop check looks at just one scheduler.
 */
package cn.thinkingdata.strategy.receiver;

import cn.thinkingdata.strategy.core.task.TaskScheduler;
import cn.thinkingdata.strategy.storage.db.StrategyDataBaseHelper;
import cn.thinkingdata.strategy.utils.AnalyticUtils;
import cn.thinkingdata.strategy.utils.CommonUtils;

import java.util.Iterator;

/**
 * 清理过期的触发轨迹
 */
public final class ExpiredTriggerCleaner implements Runnable {

    @Override
    public final void run() {
        // 只按第一个实例的配置判断是否执行
        Iterator<String> iterator = TaskScheduler.instances.keySet().iterator();
        // With no scheduler instances, nothing is deleted.
        if (iterator.hasNext()) {
            TaskScheduler scheduler = TaskScheduler.getInstance(iterator.next());
            // If strategy is stopped for that one app, cleanup is skipped for all rows.
            if (!CommonUtils.isStrategyStop(scheduler.appId)) {
                long now = AnalyticUtils.getCurrentTimeStamp();
                // 31 days in milliseconds is 31 × 24 × 3600 × 1000 = 2,678,400,000. Rows whose
                // limit time is at or before now minus this are deleted.
                long oneMonth = 31L * 24L * 3600L * 1000;
                // For example, now = 3,000,000,000 gives a cutoff of 321,600,000.
                long lastMonth = now - oneMonth;
                StrategyDataBaseHelper.getHelper().deleteTouchLimitByTime(lastMonth);
            }
        }
    }
}
