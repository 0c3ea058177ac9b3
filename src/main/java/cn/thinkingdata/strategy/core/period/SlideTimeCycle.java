/*
 * Computes a sliding time window that ends at the current moment and spans a configured number of
 * minutes. getMinutes converts the scroll unit and count into minutes. getCurrentTimeCycle clips
 * that window to the inherited startTime and endTime. A zero length, which comes from missing
 * scroll info or an unsupported unit, means the whole range is used.
 */
package cn.thinkingdata.strategy.core.period;

import android.util.Pair;

import cn.thinkingdata.strategy.utils.AnalyticUtils;

public class SlideTimeCycle extends AbstractTimeCycle {
    public SlideTimeCycle(TaskPeriodInfo taskPeriodInfo, PeriodScrollInfo periodScrollInfo) {
        super(taskPeriodInfo, periodScrollInfo);
    }

    /**
     * 在 [startTime, endTime] 区间内，取以当前时间为终点、长度为滑动周期的时间窗口。
     * 未设置滑动周期时返回整个区间。
     */
    @Override
    public Pair<Long, Long> getCurrentTimeCycle() {
        long now = AnalyticUtils.getCurrentTimeStamp();
        int minutes = getMinutes();
        if (minutes == 0) {
            return new Pair<>(startTime, endTime);
        }

        // 窗口起点不早于任务开始时间，终点不晚于任务结束时间
        long windowStart = now - minutes * (60 * 1000L);
        long start = windowStart < startTime ? startTime : windowStart;
        long end = now > endTime ? endTime : now;
        return new Pair<>(start, end);
    }


    /**
     * 滑动周期的分钟数，未设置滑动信息或单位不支持时返回 0
     */
    public int getMinutes() {
        if (scrollInfo == null) {
            return 0;
        }
        // TWO DAY, for example, gives 2 * 24 * 60 = 2880 minutes. MONTH is not listed and falls
        // through to 0, so the window becomes the full range.
        if (scrollInfo.timeCycleUnit == TimeCycleUnit.WEEK) {
            return scrollInfo.timeCycleNumber * 7 * 24 * 60;
        }
        if (scrollInfo.timeCycleUnit == TimeCycleUnit.DAY) {
            return scrollInfo.timeCycleNumber * 24 * 60;
        }
        if (scrollInfo.timeCycleUnit == TimeCycleUnit.HOUR) {
            return scrollInfo.timeCycleNumber * 60;
        }
        if (scrollInfo.timeCycleUnit == TimeCycleUnit.MINUTE) {
            return scrollInfo.timeCycleNumber;
        }
        return 0;
    }


}
