/*
 * Window that moves with the current time: it ends at getStart plus getLength and reaches back
 * getCycle milliseconds. The stored start and end are ignored, which is why isInRange always
 * reports true.
 */
package cn.thinkingdata.strategy.core.period;

import android.util.Pair;

public abstract class SlidingPeriod extends Period {
    public abstract long getCycle();

    public abstract long getLength();

    public abstract long getStart();

    public SlidingPeriod(TimeRange timeRange, PeriodConfig periodConfig) {
        super(timeRange, periodConfig);
    }

    @Override
    public final boolean isInRange() {
        return true;
    }

    @Override
    public final Pair getRange() {
        long start = getStart();
        long end = getLength() + start;
        return new Pair(end - getCycle(), end);
    }
}
