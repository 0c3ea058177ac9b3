/*
 * Minute-based fatigue window that ends at the start of the next minute and reaches back
 * timeCycleNumber minutes when the unit is MINUTE.
 */
package cn.thinkingdata.strategy.core.period;

import cn.thinkingdata.strategy.utils.AnalyticUtils;

import java.util.Calendar;

/**
 * 疲劳周期 / 分钟，整点开始
 */
public class FatigueMinuteTimeCycle extends AbstractFatigueTimeCycle {

    public FatigueMinuteTimeCycle(TaskPeriodInfo taskPeriodInfo, PeriodScrollInfo limitStartInfo) {
        super(taskPeriodInfo, limitStartInfo);
    }
    @Override
    public long getStartOfTimestamp() {
        long now = AnalyticUtils.getCurrentTimeStamp();
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(now);
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);
        return mCalendar.getTimeInMillis();
    }

    @Override
    public long getOffsetTimeStamp() {
        // Example: at 10:25:40 with 5 minutes, the window runs from 10:21:00 to 10:26:00.
        return 60*1000L;
    }

    @Override
    public long getCycleTimeStamp() {
        // Any other unit gives a zero-length window.
        if(scrollInfo.timeCycleUnit == TimeCycleUnit.MINUTE){
            return scrollInfo.timeCycleNumber * 60 * 1000L;
        }

        return 0L;
    }

}
