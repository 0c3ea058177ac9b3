/*
 * Hourly rolling cycle anchored at the top of the hour in which the task starts, with no offset.
 * Each window is timeCycleNumber hours long when the unit is HOUR, and 0 otherwise.
 */
package cn.thinkingdata.strategy.core.period;

import java.util.Calendar;

public class HourScrollTimeCycle extends AbstractScrollTimeCycle {

    public HourScrollTimeCycle(TaskPeriodInfo taskPeriodInfo, PeriodScrollInfo limitStartInfo) {
        super(taskPeriodInfo, limitStartInfo);
        if(scrollInfo == null){
            scrollInfo = new PeriodScrollInfo();
            scrollInfo.timeCycleNumber = 1;
            scrollInfo.timeCycleUnit = TimeCycleUnit.HOUR;
        }else if( scrollInfo.timeCycleNumber < 1){
            scrollInfo.timeCycleNumber = 1;
        }
    }

    @Override
    public long getStartOfTimestamp() {
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(startTime);
        mCalendar.set(Calendar.MINUTE, 0);
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);
        return mCalendar.getTimeInMillis();
    }

    @Override
    public long getOffsetTimeStamp() {
        return 0L;
    }

    @Override
    public long getCycleTimeStamp() {
        if(scrollInfo.timeCycleUnit == TimeCycleUnit.HOUR){
            // Example: 2 hours gives 2*3600*1000 = 7,200,000 ms.
            return scrollInfo.timeCycleNumber * 3600 * 1000L;
        }
        return 0L;
    }

}
