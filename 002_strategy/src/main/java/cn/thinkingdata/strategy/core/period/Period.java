/*
 * Base for task time windows. It resolves the absolute start and end once, when the object is
 * built, and subclasses derive the current window from them in getRange.
 */
package cn.thinkingdata.strategy.core.period;

import android.util.Pair;

import cn.thinkingdata.core.utils.TimeUtil;
import cn.thinkingdata.strategy.utils.AnalyticsUtils;

public abstract class Period {
    public PeriodConfig config;
    public long end;
    public long start;

    public abstract Pair getRange();

    public Period(TimeRange timeRange, PeriodConfig periodConfig) {
        // The millisecond bounds are used only when both are non-zero; otherwise both are parsed
        // from the date strings with the given format and offset.
        if (timeRange.startMillis == 0 || timeRange.endMillis == 0) {
            this.start = TimeUtil.getFormatDate(timeRange.startDate, timeRange.dateFormat, timeRange.offset).getTime();
            this.end = TimeUtil.getFormatDate(timeRange.endDate, timeRange.dateFormat, timeRange.offset).getTime();
        } else {
            this.start = timeRange.startMillis;
            this.end = timeRange.endMillis;
        }
        // A bound that is still zero falls back to the construction time, not to the time of a
        // later call.
        if (this.start == 0) {
            this.start = AnalyticsUtils.currentTime();
        }
        if (this.end == 0) {
            this.end = AnalyticsUtils.currentTime();
        }
        this.config = periodConfig;
    }

    public boolean isInRange() {
        long currentTime = AnalyticsUtils.currentTime();
        // Both ends inclusive.
        return currentTime >= this.start && currentTime <= this.end;
    }
}
