/*
 * Hourly schedule anchored at the top of the period start's hour, with no offset. Windows last
 * config.number hours: number 3 with a 10:20 start gives 10:20–13:00 (clipped), then 13:00–16:00,
 * and so on.
 */
package cn.thinkingdata.strategy.core.period;

import java.util.Calendar;

public final class HourCyclePeriod extends CyclePeriod {
    public HourCyclePeriod(TimeRange timeRange, PeriodConfig periodConfig) {
        super(timeRange, periodConfig);
        // Needs a non-null config, and only number is corrected here.
        if (this.config.number < 1) {
            this.config.number = 1;
        }
    }

    @Override
    public final long getStart() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(this.start);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Override
    public final long getLength() {
        return 0L;
    }

    @Override
    public final long getCycle() {
        return this.config.unit == 4 ? this.config.number * 3600000L : 0L;
    }
}
