/*
 * Day-based fatigue window that ends at the next local midnight and reaches back timeCycleNumber
 * days, but only when the unit is DAY.
 */
package cn.thinkingdata.strategy.core.period;

import cn.thinkingdata.strategy.utils.AnalyticUtils;

import java.util.Calendar;

/**
 * 疲劳周期 / 天，整点开始
 */
public class FatigueDayTimeCycle extends AbstractFatigueTimeCycle {

    public FatigueDayTimeCycle(TaskPeriodInfo taskPeriodInfo, PeriodScrollInfo limitStartInfo) {
        super(taskPeriodInfo, limitStartInfo);
    }

    @Override
    public long getStartOfTimestamp() {
        long now = AnalyticUtils.getCurrentTimeStamp();
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(now);
        mCalendar.set(Calendar.HOUR_OF_DAY, 0);
        mCalendar.set(Calendar.MINUTE, 0);
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);
        return mCalendar.getTimeInMillis();
    }

    @Override
    public long getOffsetTimeStamp() {
        // Example: at 15:00 with 2 days, the end is the coming midnight and the start is 48 hours
        // earlier, which is the midnight that began yesterday.
        return 24*3600*1000L;
    }

    @Override
    public long getCycleTimeStamp() {
        // Any other unit gives length 0, which makes the window a single instant at the next
        // midnight.
        if(scrollInfo.timeCycleUnit == TimeCycleUnit.DAY){
            return scrollInfo.timeCycleNumber * 24 * 3600 * 1000L;
        }
        return 0L;
    }
}
