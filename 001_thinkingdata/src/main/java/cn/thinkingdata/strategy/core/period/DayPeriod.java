/*
 * Returns a range of whole local days that ends at the coming midnight, sized by the config's day
 * or week count, and always reports itself as current.
 */
package cn.thinkingdata.strategy.core.period;

import android.util.Pair;

import cn.thinkingdata.strategy.utils.EventUtils;

import java.util.Calendar;

/**
 * 每日任务周期
 */
public final class DayPeriod extends Period {

  public DayPeriod(PeriodSpec periodSpec, PeriodConfig config) {
    super(periodSpec, config);
  }

  @Override
  public final Pair getRange() {
    long currentTime = EventUtils.currentTime();
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(currentTime);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    long currentDayStart = calendar.getTimeInMillis();

    long currentDayEnd = currentDayStart + (24 * 3600 * 1000);

    // A null config, or any unit other than 1 or 2, leaves zero days, giving an empty range at the
    // coming midnight.
    int unitDays = 0;
    if (config != null) {
      if (config.unit == 1) {
        unitDays = config.count;
      } else if (config.unit == 2) {
        unitDays = config.count * 7;
      }
    }


    // With unit 1 and count 3, the range starts at midnight two days ago, so it covers today and
    // the two days before.
    return new Pair<>(currentDayEnd - unitDays * 24 * 3600 * 1000L, currentDayEnd);
  }

  @Override
  public final boolean isCurrent() {
    return true;
  }
}
