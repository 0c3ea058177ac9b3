/*
 * Sliding window of the last config.number calendar days, ending at the coming local midnight, so
 * today counts as the first day. Example: number 3 at 15:00 runs from midnight two days ago to
 * midnight tonight.
 */
package cn.thinkingdata.strategy.core.period;

import java.util.Calendar;

import cn.thinkingdata.strategy.utils.AnalyticsUtils;

public final class DayPeriod extends SlidingPeriod {
    public DayPeriod(TimeRange timeRange, PeriodConfig periodConfig) {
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
        // Any unit other than day gives a zero cycle, which shrinks the range to the single
        // instant of the coming midnight.
        return this.config.unit == 1 ? this.config.number * 86400000L : 0L;
    }
}
