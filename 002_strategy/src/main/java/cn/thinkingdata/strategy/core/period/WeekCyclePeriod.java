/*
 * Weekly schedule anchored on local midnight of the Sunday on or before the period start. Windows
 * open config.day days, hour hours and minute minutes after that anchor and last config.number
 * weeks.
 */
package cn.thinkingdata.strategy.core.period;

import java.util.Calendar;

public final class WeekCyclePeriod extends CyclePeriod {
    public WeekCyclePeriod(TimeRange timeRange, PeriodConfig periodConfig) {
        super(timeRange, periodConfig);
        if (this.config.number < 1) {
            this.config.number = 1;
        }
        // Day 0 means Sunday, and only 1–6 are kept. Example: day 2 with hour 8 opens each window
        // on Tuesday at 08:00.
        if (this.config.day < 1 || this.config.day >= 7) {
            this.config.day = 0;
        }
    }

    @Override
    public final long getStart() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(this.start);
        // DAY_OF_WEEK counts Sunday as 1, so stepping back that value minus one days reaches
        // Sunday.
        calendar.add(Calendar.DAY_OF_MONTH, -(calendar.get(Calendar.DAY_OF_WEEK) - 1));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Override
    public final long getLength() {
        return this.config.day * 86400000L + this.config.hour * 3600000L + this.config.minute * 60000L;
    }

    @Override
    public final long getCycle() {
        return this.config.number * 604800000L;
    }
}
