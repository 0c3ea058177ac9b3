/*
 * Makes the cycle whole weeks from Sunday midnight, offset by the configured day of 0 to 6 and
 * lasting count times seven days.
 */
package cn.thinkingdata.strategy.core.period;

import java.util.Calendar;

/**
 * 周期为按周
 */
public final class WeekPeriod extends CyclePeriod {

  public WeekPeriod(PeriodSpec periodSpec, PeriodConfig config) {
    super(periodSpec, config);
    if (this.config.count < 1) this.config.count = 1;
    // Days outside 1 to 6 become 0, the Sunday itself.
    if (this.config.day < 1 || this.config.day >= 7) {
      this.config.day = 0;
    }
  }

  @Override
  public final long getCycleStart() {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(startTime);
    int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
    // Calendar numbers Sunday as 1, so a Wednesday start (4) steps back three days to Sunday.
    calendar.add(Calendar.DAY_OF_MONTH, -(dayOfWeek - 1));
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTimeInMillis();
  }

  @Override
  public final int getDayOffset() {
    return config.day;
  }

  @Override
  public final int getPeriodCount() {
    return config.count * 7;
  }

}
