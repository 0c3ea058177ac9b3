/*
 * Minute rolling cycle anchored at the start of the minute in which the task starts, with no
 * offset. Each window is timeCycleNumber minutes long when the unit is MINUTE, and 0 otherwise.
 */
package cn.thinkingdata.strategy.core.period;

import java.util.Calendar;

public class MinuteScrollTimeCycle extends AbstractScrollTimeCycle {

    public MinuteScrollTimeCycle(TaskPeriodInfo taskPeriodInfo, PeriodScrollInfo limitStartInfo) {
        super(taskPeriodInfo, limitStartInfo);
        if(scrollInfo == null){
            scrollInfo = new PeriodScrollInfo();
            scrollInfo.timeCycleNumber = 1;
            scrollInfo.timeCycleUnit = TimeCycleUnit.MINUTE;
        }else if( scrollInfo.timeCycleNumber < 1){
            scrollInfo.timeCycleNumber = 1;
        }
    }

    @Override
    public long getStartOfTimestamp() {
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(startTime);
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
        if(scrollInfo.timeCycleUnit == TimeCycleUnit.MINUTE){
            // Example: 15 minutes gives 15*60*1000 = 900,000 ms per window.
            return scrollInfo.timeCycleNumber * 60 * 1000L;
        }
        return 0L;
    }
    
}
