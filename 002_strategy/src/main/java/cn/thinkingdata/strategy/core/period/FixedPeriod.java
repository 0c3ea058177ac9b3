package cn.thinkingdata.strategy.core.period;

import android.util.Pair;

public final class FixedPeriod extends Period {
    public FixedPeriod(TimeRange timeRange) {
        super(timeRange, null);
    }

    @Override // cn.thinkingdata.strategy.core.period.Period
    public final Pair getRange() {
        return new Pair(Long.valueOf(this.start), Long.valueOf(this.end));
    }
}
