/*
 * Provides the fixed start-to-end range of a task and has no scroll info. getCurrentTimeCycle
 * always returns the full inherited interval.
 */
package cn.thinkingdata.strategy.core.period;

import android.util.Pair;

/**
 * 固定区间：起始时间-终止时间
 */
public class StartEndLimit extends AbstractTimeCycle {

    public StartEndLimit(TaskPeriodInfo taskPeriodInfo) {
        super(taskPeriodInfo, null);
    }

    @Override
    public Pair<Long, Long> getCurrentTimeCycle() {
        return new Pair<>(startTime, endTime);
    }
}
