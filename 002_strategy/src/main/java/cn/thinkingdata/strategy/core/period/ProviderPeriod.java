package cn.thinkingdata.strategy.core.period;

import android.os.SystemClock;
import android.util.Pair;

import cn.thinkingdata.core.router.provider.IAnalyticsProvider;
import cn.thinkingdata.strategy.core.task.TaskScheduler;
import cn.thinkingdata.strategy.utils.AnalyticsUtils;

/**
 * Range from the synchronised base time up to end.
 */
public final class ProviderPeriod extends Period {
    public ProviderPeriod(TimeRange timeRange) {
        super(timeRange, null);
    }

    @Override
    public final Pair getRange() {
        // Once a calibrated base time is stored in TaskScheduler it is reused without asking the
        // provider.
        long baseTime = TaskScheduler.baseTime;
        if (baseTime == 0) {
            IAnalyticsProvider provider = AnalyticsUtils.getAnalyticsProvider();
            Pair currentTimeStamp = provider != null ? provider.getCurrentTimeStamp() : new Pair(System.currentTimeMillis(), Boolean.FALSE);
            // only a calibrated time stamp is cached
            if ((Boolean) currentTimeStamp.second) {
                // Wall time at the TaskScheduler elapsed mark. Example: provider time 1,000,000 with
                // 4,000 ms elapsed since the mark gives 996,000.
                TaskScheduler.baseTime = (Long) currentTimeStamp.first - (SystemClock.elapsedRealtime() - TaskScheduler.baseElapsedRealtime);
                baseTime = TaskScheduler.baseTime;
            } else {
                // Uncalibrated fallback from the device clock; it is recomputed on every call.
                baseTime = System.currentTimeMillis() - (SystemClock.elapsedRealtime() - TaskScheduler.baseElapsedRealtime);
            }
        }
        return new Pair(baseTime, this.end);
    }
}
