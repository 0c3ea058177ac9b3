/*
 * Monthly schedule: windows open at local midnight on config.day and span config.number months,
 * using each month's real length. getStart anchors on the first of the start month and records
 * year and month. Each getCycle call then walks those forward, so the base-class loop covers
 * consecutive months.
 */
package cn.thinkingdata.strategy.core.period;

import java.util.Calendar;

public final class MonthCyclePeriod extends CyclePeriod {
    public int year;
    public int month;

    public MonthCyclePeriod(TimeRange timeRange, PeriodConfig periodConfig) {
        super(timeRange, periodConfig);
        if (this.config.number < 1) {
            this.config.number = 1;
        }
        if (this.config.day < 1) {
            this.config.day = 1;
        }
        // With the day capped at 28, every month has the opening day, so adding whole month
        // lengths lands on the same day of the month each cycle.
        if (this.config.day >= 28) {
            this.config.day = 28;
        }
    }

    @Override
    public final long getStart() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(this.start);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        this.year = calendar.get(Calendar.YEAR);
        this.month = calendar.get(Calendar.MONTH) + 1;
        return calendar.getTimeInMillis();
    }

    @Override
    public final long getLength() {
        return (this.config.day - 1) * 86400000L;
    }

    @Override
    public final long getCycle() {
        int totalDays = 0;
        // sums the days of the next months and moves the tracked month forward
        for (int index = 0; index < this.config.number; index++) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(this.year, this.month - 1, 1);
            this.month++;
            if (this.month > 12) {
                this.month = 1;
                this.year++;
            }
            totalDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH) + totalDays;
        }
        return totalDays * 86400000L;
    }
}
