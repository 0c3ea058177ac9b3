/*
 * Daily schedule anchored on local midnight of the period start: each window opens at hour:minute
 * and lasts config.number days. Example: number 2, hour 9, minute 30 gives a 34,200,000 ms offset
 * and a 172,800,000 ms cycle.
 */
package cn.thinkingdata.strategy.core.period;

import java.util.Calendar;

public final class DailyCyclePeriod extends CyclePeriod {
    public DailyCyclePeriod(TimeRange timeRange, PeriodConfig periodConfig) {
        super(timeRange, periodConfig);
        // A missing config becomes a one-day cycle with no offset, and a number below 1 is raised
        // to 1.
        if (this.config == null) {
            this.config = new PeriodConfig();
            this.config.number = 1;
        } else if (this.config.number < 1) {
            this.config.number = 1;
        }
    }

    @Override
    public final long getStart() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(this.start);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Override
    public final long getLength() {
        return this.config.hour * 3600000L + this.config.minute * 60000L;
    }

    @Override
    public final long getCycle() {
        return this.config.number * 86400000L;
    }
}
