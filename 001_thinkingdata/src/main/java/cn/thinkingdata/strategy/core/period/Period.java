/*
 * Base for periods: resolves start and end instants in milliseconds from a PeriodSpec, keeps an
 * optional PeriodConfig, and leaves getRange, a Pair of start and end milliseconds, to subclasses.
 */
package cn.thinkingdata.strategy.core.period;

import android.util.Pair;

import cn.thinkingdata.core.utils.TimeUtil;
import cn.thinkingdata.strategy.utils.EventUtils;

public abstract class Period {
  // 开始时间 ms
  public long startTime;
  // 结束时刻 ms
  public long endTime;

  public PeriodConfig config;

  public Period(PeriodSpec periodSpec, PeriodConfig config) {
    // The millisecond fields are used only when both are nonzero; otherwise both bounds are parsed
    // from the date strings.
    if (periodSpec.startMillis != 0 && periodSpec.endMillis != 0) {
      startTime = periodSpec.startMillis;
      endTime = periodSpec.endMillis;
    } else {
      //noinspection ConstantConditions
      startTime = TimeUtil.getFormatDate(periodSpec.startDate, periodSpec.timeZone, periodSpec.timeOffset)
          .getTime();
      //noinspection ConstantConditions
      endTime = TimeUtil.getFormatDate(periodSpec.endDate, periodSpec.timeZone, periodSpec.timeOffset)
          .getTime();
    }

    // A zero bound falls back to the current time.
    if (startTime == 0) {
      startTime = EventUtils.currentTime();
    }
    if (endTime == 0) {
      endTime = EventUtils.currentTime();
    }
    this.config = config;
  }

  public boolean isCurrent() {
    long now = EventUtils.currentTime();
    // Both bounds are inclusive.
    return now >= startTime && now <= endTime;
  }

  public abstract Pair getRange();
}
