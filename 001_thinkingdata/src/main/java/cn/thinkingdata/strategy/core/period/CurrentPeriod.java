/*
 * Builds a range that ends at the spec's end time and starts at a wall-clock instant back-dated by
 * the time elapsed since StrategyTaskManager.lastPushTime.
 */
package cn.thinkingdata.strategy.core.period;

import android.os.SystemClock;
import android.util.Pair;

import cn.thinkingdata.core.router.provider.IAnalyticsProvider;
import cn.thinkingdata.strategy.core.task.StrategyTaskManager;
import cn.thinkingdata.strategy.utils.EventUtils;

/**
 * 流式模式，起点由当前时间减去已流逝时间推算，终点为周期结束时间
 */
public final class CurrentPeriod extends Period {

  public CurrentPeriod(PeriodSpec periodSpec) {
    super(periodSpec, null);
  }

  @Override
  public final Pair getRange() {
    long lastTime = StrategyTaskManager.lastSyncTime;
    if (lastTime == 0) {
      IAnalyticsProvider provider = EventUtils.getAnalyticsProvider();
      Pair<Long, Boolean> current = provider != null ?
          provider.getCurrentTimeStamp()
          : new Pair<>(System.currentTimeMillis(), false);
      if (current.second) {
        // lastPushTime is read on the elapsedRealtime clock: with a timestamp of 10,000,000,
        // elapsedRealtime 5,000 and lastPushTime 2,000, the start is 9,997,000.
        lastTime = current.first - (SystemClock.elapsedRealtime() - StrategyTaskManager.lastPushTime);
        // The start is cached only when the timestamp's flag is true; the fallback below is
        // recomputed on each call.
        StrategyTaskManager.lastSyncTime = lastTime;
      } else {
        lastTime = System.currentTimeMillis() - (SystemClock.elapsedRealtime() - StrategyTaskManager.lastPushTime);
      }
    }
    return new Pair<>(lastTime, endTime);
  }
}
