/*
 * Sliding window of the last config.number whole minutes, ending when the current minute closes.
 * Example: number 5 at 10:07:30 gives 10:03:00 to 10:08:00. A unit other than minute (5) leaves an
 * empty range at 10:08:00.
 */
package cn.thinkingdata.strategy.core.period;

import java.util.Calendar;

import cn.thinkingdata.strategy.utils.AnalyticsUtils;

public final class MinutePeriod extends SlidingPeriod {
    public MinutePeriod(TimeRange timeRange, PeriodConfig periodConfig) {
        super(timeRange, periodConfig);
    }

    @Override
    public final long getStart() {
        long currentTime = AnalyticsUtils.currentTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Override
    public final long getLength() {
        return 60000L;
    }

    @Override
    public final long getCycle() {
        return this.config.unit == 5 ? this.config.number * 60000L : 0L;
    }
}
