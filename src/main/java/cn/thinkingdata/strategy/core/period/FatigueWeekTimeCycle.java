/*
 * Week-based fatigue window that ends at the next local midnight and reaches back 7 ×
 * timeCycleNumber days. It is aligned to days, not to a first day of the week.
 */
package cn.thinkingdata.strategy.core.period;

import cn.thinkingdata.strategy.utils.AnalyticUtils;

import java.util.Calendar;

/**
 * 疲劳周期 / 周，整点开始
 */
public class FatigueWeekTimeCycle extends AbstractFatigueTimeCycle {

    public FatigueWeekTimeCycle(TaskPeriodInfo taskPeriodInfo, PeriodScrollInfo limitStartInfo) {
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
        return 24 * 3600 * 1000L;
    }
    @Override
    public long getCycleTimeStamp() {
        // With a unit other than WEEK the length is 0. Example: 1 week at 15:00 runs from the
        // midnight six days before today to the coming midnight.
        if(scrollInfo.timeCycleUnit == TimeCycleUnit.WEEK){
            return scrollInfo.timeCycleNumber * 7 * 24 * 3600 * 1000L;
        }
        return 0L;
    }
}
