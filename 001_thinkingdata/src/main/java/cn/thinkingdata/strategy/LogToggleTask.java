/*
 * Applies the enableLog choice on the executor, unless the debug.ta.strategy.log system property
 * is "true", which keeps debug logging on regardless of the argument.
 */
package cn.thinkingdata.strategy;

import cn.thinkingdata.core.utils.TDCommonUtil;
import cn.thinkingdata.strategy.utils.StrategyLogger;

public final class LogToggleTask implements Runnable {
    public final boolean enabled;

    public LogToggleTask(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        // 先读取系统级别配置
        String logout = TDCommonUtil.getProp("debug.ta.strategy.log", "false");
        if (!"true".equals(logout)) {
            StrategyLogger.debugEnabled = enabled;
        }
    }
}
