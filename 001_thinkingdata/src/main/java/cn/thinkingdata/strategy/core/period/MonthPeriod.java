/*
 * Makes the cycle whole calendar months that start at midnight: the anchor is the first of the
 * start month, the offset is the configured day minus one, and the length is the sum of the real
 * lengths of count months.
 */
package cn.thinkingdata.strategy.core.period;

import java.util.Calendar;

public final class MonthPeriod extends CyclePeriod {
  /**
   * Set by getCycleStart and advanced by each getPeriodCount call, so successive windows use the
   * lengths of the months that follow.
   */
  public int year;
  public int month;

  public MonthPeriod(PeriodSpec periodSpec, PeriodConfig config) {
    super(periodSpec, config);
    if (this.config.count < 1) this.config.count = 1;
    if (this.config.day < 1) this.config.day = 1;
    // Capping the day at 28 keeps the offset inside every month.
    if (this.config.day >= 28) this.config.day = 28;

    this.config.hour = 0;
    this.config.minute = 0;
  }

  @Override
  public final long getCycleStart() {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(startTime);
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);

    year = calendar.get(Calendar.YEAR);
    month = calendar.get(Calendar.MONTH) + 1;
    return calendar.getTimeInMillis();
  }

  @Override
  public final int getDayOffset() {
    return config.day - 1;
  }

  @Override
  public final int getPeriodCount() {
    int day = 0;
    // For count 2, starting at a 31-day month followed by a 30-day month, this returns 61.
    for (int i = 0; i < config.count; i++) {
      Calendar cal = Calendar.getInstance();
      cal.set(year, month - 1, 1);
      month++;
      if (month > 12) {
        month = 1;
        year++;
      }
      day += cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
    return day;
  }
}
