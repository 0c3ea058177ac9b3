/*
 * Daily rolling cycle whose anchor is midnight of the task's start day, in the device's default
 * time zone, plus the configured hour and minute. Each window lasts timeCycleNumber days.
 */
package cn.thinkingdata.strategy.core.period;

import java.util.Calendar;

public class DailyScrollTimeCycle extends AbstractScrollTimeCycle {

    public DailyScrollTimeCycle(TaskPeriodInfo taskPeriodInfo,PeriodScrollInfo limitStartInfo) {
        super(taskPeriodInfo, limitStartInfo);
        // A missing object or a count below 1 becomes 1, so the window length is positive and the
        // stepping loop always advances.
        if(scrollInfo == null){
            scrollInfo = new PeriodScrollInfo();
            scrollInfo.timeCycleNumber = 1;
        }else if( scrollInfo.timeCycleNumber < 1){
            scrollInfo.timeCycleNumber = 1;
        }
    }

    @Override
    public long getStartOfTimestamp() {
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(startTime);
        mCalendar.set(Calendar.HOUR_OF_DAY, 0);
        mCalendar.set(Calendar.MINUTE, 0);
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);
        return mCalendar.getTimeInMillis();
    }

    @Override
    public long getOffsetTimeStamp() {
        // Example: startHour 8 and startMinute 30 give 8*3600000 + 30*60000 = 30,600,000 ms.
        return scrollInfo.startHour * 3600 * 1000L + scrollInfo.startMinute * 60 * 1000L;
    }

    @Override
    public long getCycleTimeStamp() {
        return scrollInfo.timeCycleNumber * 24 * 3600 * 1000L;
    }

}
