/*
 * Finds which of the equal-length windows, laid end to end from an anchor, holds the current time,
 * then clips that window to the task's start and end. Subclasses give the anchor as the start of a
 * unit plus an offset, and they give the length.
 */
package cn.thinkingdata.strategy.core.period;

import android.util.Pair;

import cn.thinkingdata.strategy.utils.AnalyticUtils;

/**
 * slide and uniform time cycle
 */
abstract public class AbstractScrollTimeCycle extends AbstractTimeCycle {

    public AbstractScrollTimeCycle(TaskPeriodInfo taskPeriodInfo,PeriodScrollInfo limitStartInfo) {
        super(taskPeriodInfo, limitStartInfo);
    }
    @Override
    public Pair<Long, Long> getCurrentTimeCycle() {
        long startTimeStamp = getStartOfTimestamp() + getOffsetTimeStamp();
        long endTimeStamp = startTimeStamp + getCycleTimeStamp();
        long currentTimeStamp = AnalyticUtils.getCurrentTimeStamp();

        // Before the first anchor, the window runs from the task start up to the anchor. It is (0,
        // 0) when the task starts after the anchor.
        if (currentTimeStamp < startTimeStamp) {   // not trigger
            if(this.startTime <= startTimeStamp){
                return new Pair<>(this.startTime, startTimeStamp);
            }
            return new Pair<>(0L, 0L);
        }

        boolean found = currentTimeStamp <= endTimeStamp;
        // Example: with the anchor at hour 8, a length of 24 hours and now at hour 60, the windows
        // [8,32] and [32,56] miss, so the loop stops at [56,80]. The length is fetched again on
        // each step, so a subclass may return a different length per window.
        while(!found){
            startTimeStamp = endTimeStamp;
            endTimeStamp = endTimeStamp + getCycleTimeStamp();
            found = currentTimeStamp <= endTimeStamp;
        }
        // Clipping keeps the found window inside the task's own start and end.
        if(startTimeStamp < this.startTime){
            startTimeStamp = this.startTime;
        }
        if(endTimeStamp > this.endTime){
            endTimeStamp = this.endTime;
        }

        return new Pair<>(startTimeStamp, endTimeStamp);
    }

    abstract public long getStartOfTimestamp();

    abstract public long getOffsetTimeStamp();
    abstract public long getCycleTimeStamp();

}
