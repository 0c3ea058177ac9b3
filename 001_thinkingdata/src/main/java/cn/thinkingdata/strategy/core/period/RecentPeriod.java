/*
 * Returns the last count days, weeks, hours or minutes up to now, clipped to startTime and
 * endTime.
 */
package cn.thinkingdata.strategy.core.period;

import android.util.Pair;

import cn.thinkingdata.strategy.utils.EventUtils;

/**
 * 最近N个单位时间内的数据
 */
public final class RecentPeriod extends Period {

  public RecentPeriod(PeriodSpec periodSpec, PeriodConfig config) {
    super(periodSpec, config);
  }

  @Override
  public final Pair getRange() {
    long current = EventUtils.currentTime();
    // The window is counted in minutes: unit 4 with count 2 gives 120 minutes, so the start is
    // 7,200,000 ms back.
    int count = 0;
    if (config != null) {
      if (config.unit == 2) {
        count = config.count * 7 * 24 * 60;
      } else if (config.unit == 1) {
        count = config.count * 24 * 60;
      } else if (config.unit == 4) {
        count = config.count * 60;
      } else if (config.unit == 5) {
        count = config.count;
      }
    }

    // A null config, another unit or a zero count returns the whole period.
    if (count == 0) {
      return new Pair<>(startTime, endTime);
    }

    long s = current - count * 60 * 1000L;
    return new Pair<>(s < startTime ? startTime : s, current > endTime ? endTime : current);
  }
}
