/*
 * Builds a window that ends one unit after the start of the current unit and reaches back by the
 * cycle length. Subclasses supply all three values, and they are recomputed from the clock on
 * every call.
 */
package cn.thinkingdata.strategy.core.period;

import android.util.Pair;

/**
 * with the same interval
 */
abstract public class AbstractFatigueTimeCycle extends AbstractTimeCycle {

    public AbstractFatigueTimeCycle(TaskPeriodInfo taskPeriodInfo,PeriodScrollInfo limitStartInfo) {
        super(taskPeriodInfo, limitStartInfo);
    }
    @Override
    public Pair<Long, Long> getCurrentTimeCycle() {
        long endTimeStamp = getStartOfTimestamp() + getOffsetTimeStamp();
        long startTimeStamp = endTimeStamp - getCycleTimeStamp();
        return new Pair<>(startTimeStamp, endTimeStamp);
    }

    abstract public long getStartOfTimestamp();

    abstract public long getOffsetTimeStamp();
    abstract public long getCycleTimeStamp();
    @Override
    public boolean isWithInPeriod() {
        // Always true, since the window moves with the clock.
        return true;
    }

}
