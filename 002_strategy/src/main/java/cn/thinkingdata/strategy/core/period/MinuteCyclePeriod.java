/*
 * Minute schedule anchored at the whole minute of the period start, with no offset. Windows last
 * config.number minutes: number 10 with a 10:20:45 start gives 10:20:45–10:30:00 (clipped), then
 * 10:30–10:40.
 */
package cn.thinkingdata.strategy.core.period;

import java.util.Calendar;

public final class MinuteCyclePeriod extends CyclePeriod {
    public MinuteCyclePeriod(TimeRange timeRange, PeriodConfig periodConfig) {
        super(timeRange, periodConfig);
        // Needs a non-null config.
        if (this.config.number < 1) {
            this.config.number = 1;
        }
    }

    @Override
    public final long getStart() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(this.start);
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
        return this.config.unit == 5 ? this.config.number * 60000L : 0L;
    }
}
