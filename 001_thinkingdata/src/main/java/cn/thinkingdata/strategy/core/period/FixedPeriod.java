/*
 * Returns the spec's start and end times unchanged as its range, whatever the current time.
 */
package cn.thinkingdata.strategy.core.period;

import android.util.Pair;

/**
 * 固定时间周期内
 */
public final class FixedPeriod extends Period {


  public FixedPeriod(PeriodSpec periodSpec) {
    super(periodSpec, null);
  }

  @Override
  public final Pair getRange() {
    return new Pair<>(startTime, endTime);
  }
}
