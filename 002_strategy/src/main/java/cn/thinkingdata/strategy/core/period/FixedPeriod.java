/*
 * The range is always the whole configured start and end, whatever the current time.
 */
package cn.thinkingdata.strategy.core.period;

import android.util.Pair;

public final class FixedPeriod extends Period {
    public FixedPeriod(TimeRange timeRange) {
        super(timeRange, null);
    }

    @Override
    public final Pair getRange() {
        return new Pair(this.start, this.end);
    }
}
