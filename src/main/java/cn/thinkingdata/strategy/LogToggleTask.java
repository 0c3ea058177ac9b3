/*
 * Applies enableLog on the executor thread. When the system property debug.ta.strategy.log is
 * "true", logging stays forced on and the requested value is ignored.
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
        String value = TDCommonUtil.getProp("debug.ta.strategy.log", "false");
        if ("true".equals(value)) {
            return;
        }

        StrategyLogger.debugEnabled = enabled;
    }
}
