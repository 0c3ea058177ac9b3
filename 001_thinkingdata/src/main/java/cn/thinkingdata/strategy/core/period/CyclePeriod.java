/*
 * Repeats a window of getPeriodCount() days, anchored at midnight of the start day plus
 * getDayOffset() days and the configured hour and minute, and returns the window holding the
 * current time, clipped to startTime and endTime. Subclasses move the anchor and length by
 * overriding getCycleStart, getDayOffset and getPeriodCount; getRange calls getCycleStart first,
 * which MonthPeriod relies on.
 */
package cn.thinkingdata.strategy.core.period;

import android.util.Pair;

import cn.thinkingdata.strategy.utils.EventUtils;

import java.util.Calendar;

public class CyclePeriod extends Period {

  public CyclePeriod(PeriodSpec periodSpec, PeriodConfig config) {
    super(periodSpec, config);
    // A missing config becomes count 1 with hour and minute at zero, giving one-day windows from
    // midnight.
    if (this.config == null) {
      this.config = new PeriodConfig();
      this.config.count = 1;
      this.config.unit = 1;
    } else if (this.config.count < 1) {
      this.config.count = 1;
    }
  }

  /**
   * 获取cycle的起点， 不包括偏移
   */
  public long getCycleStart() {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(startTime);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTimeInMillis();
  }

  public int getDayOffset() {
    return 0;
  }

  public int getPeriodCount() {
    return config.count;
  }

  @Override
  public final Pair getRange() {
    long cycleStart = getCycleStart();
    long start = cycleStart + 24 * 3600 * 1000L * getDayOffset()
        + 3600 * 1000L * config.hour
        + 60 * 1000L * config.minute;
    long end = start + 24 * 3600 * 1000L *getPeriodCount();
    long current = EventUtils.currentTime();
    // Before the first window opens, the span from startTime to that opening is returned, or (0,
    // 0) when startTime is later than the opening.
    if (current < start) {
      return startTime <= start ? new Pair<>(startTime, start) : new Pair<>(0L, 0L);
    }

    boolean inCycle = current <= end;
    long thisStart = start;
    long thisEnd = end;
    // 向后推进，直到找到包含当前时间的周期
    while (!inCycle) {
      thisStart = thisEnd;
      thisEnd = thisEnd + 24 * 3600 * 1000L * getPeriodCount();

      inCycle = current <= thisEnd;
    }
    return new Pair<>(thisStart < startTime ? startTime : thisStart,
        thisEnd > endTime ? endTime : thisEnd);
  }
}
