/*
 * Finds the window of a repeating calendar schedule that holds the current time. Subclasses supply
 * an anchor (getStart), the window's offset inside each cycle (getLength) and the cycle length
 * (getCycle); getRange calls them in that order, and the result is clipped to the period's start
 * and end.
 */
package cn.thinkingdata.strategy.core.period;

import android.util.Pair;

import cn.thinkingdata.strategy.utils.AnalyticsUtils;

public abstract class CyclePeriod extends Period {
    public abstract long getCycle();

    public abstract long getLength();

    public abstract long getStart();

    public CyclePeriod(TimeRange timeRange, PeriodConfig periodConfig) {
        super(timeRange, periodConfig);
    }

    @Override
    public final Pair getRange() {
        long start = getStart();
        long windowStart = getLength() + start;
        long windowEnd = getCycle() + windowStart;
        long currentTime = AnalyticsUtils.currentTime();
        if (currentTime < windowStart) {
            // Before the first window opens, returns the span from the period start up to that
            // opening, or (0,0) when the opening lies before the start.
            return this.start <= windowStart ? new Pair(this.start, windowStart) : new Pair(0L, 0L);
        }
        boolean inWindow = currentTime <= windowEnd;
        // advance cycle by cycle until the current time falls inside the window
        while (!inWindow) {
            long nextEnd = getCycle() + windowEnd;
            inWindow = currentTime <= nextEnd;
            windowStart = windowEnd;
            windowEnd = nextEnd;
        }
        if (windowStart < this.start) {
            windowStart = this.start;
        }
        long end = this.end;
        if (windowEnd > end) {
            windowEnd = end;
        }
        return new Pair(windowStart, windowEnd);
    }
}
