/*
 * Monthly rolling cycle anchored on a chosen day of the task's start month, where each window
 * spans timeCycleNumber calendar months at their actual lengths. getStartOfTimestamp seeds a
 * year/month cursor that each getCycleTimeStamp call advances, so it must run first, and each
 * length continues from the previous one.
 */
package cn.thinkingdata.strategy.core.period;

import java.util.Calendar;

public class MonthScrollTimeCycle extends AbstractScrollTimeCycle {
    /**
     * Cursor for the month whose length is counted next; the month is 1-based.
     */
    private int startYear;
    private int startMonth;

    public MonthScrollTimeCycle(TaskPeriodInfo taskPeriodInfo, PeriodScrollInfo limitStartInfo) {
        super(taskPeriodInfo, limitStartInfo);
        if(scrollInfo == null){
            PeriodScrollInfo defaultInfo = new PeriodScrollInfo();
            defaultInfo.timeCycleNumber = 1;
            defaultInfo.startNumber = 1;
            scrollInfo = defaultInfo;
        }else {
            if (scrollInfo.timeCycleNumber < 1) {
                scrollInfo.timeCycleNumber = 1;
            }

            // startNumber is kept within 1..28 so the anchor day exists in every month, February
            // included.
            if (scrollInfo.startNumber < 1) {
                scrollInfo.startNumber = 1;
            }

            if (scrollInfo.startNumber>=28){
                scrollInfo.startNumber=28;
            }
        }
    }

    @Override
    public long getStartOfTimestamp() {
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(startTime);
        mCalendar.set(Calendar.DAY_OF_MONTH, 1);
        mCalendar.set(Calendar.HOUR_OF_DAY, 0);
        mCalendar.set(Calendar.MINUTE, 0);
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);
        startYear = mCalendar.get(Calendar.YEAR);
        startMonth = mCalendar.get(Calendar.MONTH) + 1;
        return mCalendar.getTimeInMillis();
    }

    @Override
    public long getOffsetTimeStamp() {
        // Example: startNumber 15 adds 14 days to the first of the month, giving the 15th at
        // midnight.
        return (scrollInfo.startNumber - 1) * 24 * 3600 * 1000L;
    }

    @Override
    public long getCycleTimeStamp() {
        int dayCycle = 0;
        for(int i = 0; i < scrollInfo.timeCycleNumber; ++i){
            // Example: a start in a 28-day February with count 1 gives 28 days here, and the next
            // call counts March's 31.
            dayCycle += getDayOfMonth();
        }
        return dayCycle * 24 * 3600 * 1000L;
    }

    /**
     * Returns the length of the cursor month, then moves the cursor on, wrapping December to
     * January of the next year.
     */
    public int getDayOfMonth() {
        Calendar cal = Calendar.getInstance();
        cal.set(startYear, startMonth - 1, 1);
        ++startMonth;
        if(startMonth>12){
            startYear++;
            startMonth=1;
        }
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
