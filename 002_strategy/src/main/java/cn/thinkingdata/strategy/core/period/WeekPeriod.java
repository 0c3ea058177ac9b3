/*
 * Sliding window of the last config.number seven-day spans, ending at the coming local midnight,
 * so today is included. Example: number 1 covers today plus the six days before it.
 */
package cn.thinkingdata.strategy.core.period;

import java.util.Calendar;

import cn.thinkingdata.strategy.utils.AnalyticsUtils;

public final class WeekPeriod extends SlidingPeriod {
    public WeekPeriod(TimeRange timeRange, PeriodConfig periodConfig) {
        super(timeRange, periodConfig);
    }

    @Override
    public final long getStart() {
        long currentTime = AnalyticsUtils.currentTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Override
    public final long getLength() {
        return 86400000L;
    }

    @Override
    public final long getCycle() {
        // A unit other than week (2) gives an empty range.
        return this.config.unit == 2 ? this.config.number * 604800000L : 0L;
    }
}
