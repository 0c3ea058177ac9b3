package cn.thinkingdata.strategy.receiver;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.strategy.core.task.StrategyTaskManager;
import cn.thinkingdata.strategy.storage.db.DatabaseManager;
import cn.thinkingdata.strategy.utils.DebugLog;
import cn.thinkingdata.strategy.utils.EventUtils;

import java.util.Iterator;

/**
 * 清理过期的触发轨迹
 */
public final class ExpiredTriggerCleaner implements Runnable {

    @Override
    public final void run() {
        // 只按第一个实例的配置判断是否执行
        Iterator iterator = StrategyTaskManager.instances.keySet().iterator();
        // With no registered instances nothing is cleaned, and with several only the first key's
        // config is consulted.
        if (iterator.hasNext()) {
            StrategyTaskManager taskMgr = StrategyTaskManager.getInstance((String) iterator.next());
            if (!SystemConfigManager.getInstance().isStrategyStop(taskMgr.appId, "1.3.1")) {
                long longDate = EventUtils.currentTime();
                // 31 days in milliseconds is 31 × 24 × 3600 × 1000 = 2,678,400,000. Rows whose
                // trigger_time is at or before now minus this are deleted.
                long oneMonth = 31L * 24L * 3600L * 1000;
                long lastMonth = longDate - oneMonth;
                SQLiteOpenHelper helper = DatabaseManager.getInstance();
                try {
                    SQLiteDatabase db = helper.getWritableDatabase();
                    String time = lastMonth + "";
                    // Listeners are notified only when at least one row was removed.
                    if (db.delete("t_channel_trigger", "trigger_time<=?", new String[]{time}) > 0) {
                        DatabaseManager.notifyTriggerChanged();
                    }
                } catch (Exception e) {
                    DebugLog.error(e);
                }
            }
        }
    }
}
