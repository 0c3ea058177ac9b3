/*
 * Hour-based fatigue window that ends at the top of the next hour and reaches back timeCycleNumber
 * hours when the unit is HOUR.
 */
package cn.thinkingdata.strategy.core.period;

import cn.thinkingdata.strategy.utils.AnalyticUtils;

import java.util.Calendar;

/**
 * 疲劳周期 / 小时，整点开始
 */
public class FatigueHourTimeCycle extends AbstractFatigueTimeCycle {

    public FatigueHourTimeCycle(TaskPeriodInfo taskPeriodInfo, PeriodScrollInfo limitStartInfo) {
        super(taskPeriodInfo, limitStartInfo);
    }
    @Override
    public long getStartOfTimestamp() {
        long now = AnalyticUtils.getCurrentTimeStamp();
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(now);
        mCalendar.set(Calendar.MINUTE, 0);
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);
        return mCalendar.getTimeInMillis();
    }

    @Override
    public long getOffsetTimeStamp() {
        // Example: at 10:25 with 3 hours, the start of the hour is 10:00, so the window runs from
        // 08:00 to 11:00.
        return 3600*1000L;
    }

    @Override
    public long getCycleTimeStamp() {
        // Any other unit gives a zero-length window.
        if(scrollInfo.timeCycleUnit == TimeCycleUnit.HOUR){
            return scrollInfo.timeCycleNumber * 3600 * 1000L;
        }

        return 0L;
    }
}
