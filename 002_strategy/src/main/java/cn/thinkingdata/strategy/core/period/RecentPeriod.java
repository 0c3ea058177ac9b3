/*
 * Trailing window of the last config.number units, ending now and clipped to the period's start
 * and end.
 */
package cn.thinkingdata.strategy.core.period;

import android.util.Pair;

import cn.thinkingdata.strategy.utils.AnalyticsUtils;

public final class RecentPeriod extends Period {
    public RecentPeriod(TimeRange timeRange, PeriodConfig periodConfig) {
        super(timeRange, periodConfig);
    }

    @Override
    public final Pair getRange() {
        long currentTime = AnalyticsUtils.currentTime();
        // Converted to minutes: week 10080, day 1440, hour 60, minute 1. Hour with number 2 gives
        // 120 minutes, a 7,200,000 ms look-back.
        int minutes = 0;
        if (this.config != null) {
            if (this.config.unit == 2) {
                minutes = this.config.number * 10080;
            } else if (this.config.unit == 1) {
                minutes = this.config.number * 1440;
            } else if (this.config.unit == 4) {
                minutes = this.config.number * 60;
            } else if (this.config.unit == 5) {
                minutes = this.config.number;
            }
        }
        // With no config, a month or unknown unit, or a zero count, the full configured span is
        // returned.
        if (minutes == 0) {
            return new Pair(this.start, this.end);
        }
        long rangeStart = currentTime - minutes * 60000L;
        if (rangeStart < this.start) {
            rangeStart = this.start;
        }
        if (currentTime > this.end) {
            currentTime = this.end;
        }
        return new Pair(rangeStart, currentTime);
    }
}
