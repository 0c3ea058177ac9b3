package cn.thinkingdata.strategy.core.period;

import java.util.Calendar;

import cn.thinkingdata.strategy.utils.AnalyticsUtils;

/**
 * Sliding window of number weeks that ends at the next local midnight. It is not aligned to the
 * start of the week.
 */
public final class WeekPeriod extends SlidingPeriod {
    public WeekPeriod(TimeRange timeRange, PeriodConfig periodConfig) {
        super(timeRange, periodConfig);
    }

    @Override // cn.thinkingdata.strategy.core.period.SlidingPeriod
    public final long getStart() {
        long currentTime = AnalyticsUtils.currentTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);
        // Example: number 1 on day D gives midnight of D-6 to midnight of D+1.
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        calendar.set(14, 0);
        return calendar.getTimeInMillis();
    }

    @Override // cn.thinkingdata.strategy.core.period.SlidingPeriod
    public final long getLength() {
        return 86400000L;
    }

    @Override // cn.thinkingdata.strategy.core.period.SlidingPeriod
    public final long getCycle() {
        // Zero unless the unit is week.
        return this.config.unit == 2 ? this.config.number * 604800000L : 0L;
    }
}
