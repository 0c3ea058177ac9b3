/*
 * Aligns recurring weekly cycles to a Sunday-midnight base. getStartOfTimestamp finds the Sunday
 * 00:00 of the week holding startTime, getOffsetTimeStamp adds the configured weekday, hour and
 * minute on top of it, and getCycleTimeStamp gives the repeat length in whole weeks. The
 * constructor clamps timeCycleNumber to at least 1 and resets startNumber to Sunday when it falls
 * outside 1 to 6. This normalisation edits the passed PeriodScrollInfo in place.
 */
package cn.thinkingdata.strategy.core.period;

import java.util.Calendar;

public class WeekScrollTimeCycle extends AbstractScrollTimeCycle{
    public WeekScrollTimeCycle(TaskPeriodInfo taskPeriodInfo, PeriodScrollInfo periodScrollInfo) {
        super(taskPeriodInfo, periodScrollInfo);

        // 参数缺省或不合法时使用默认值
        if (periodScrollInfo == null) {
            PeriodScrollInfo defaultScrollInfo = new PeriodScrollInfo();
            defaultScrollInfo.timeCycleNumber = 1;
            defaultScrollInfo.startNumber = 0; // 周日是一周的第一天
            scrollInfo = defaultScrollInfo;
            return;
        }
        if (periodScrollInfo.timeCycleNumber < 1) {
            periodScrollInfo.timeCycleNumber = 1;
        }
        // 每一周起始时间：0-周日, 1-周一, 2-周二, 3-周三, 4-周四, 5-周五, 6-周六，超出范围时改为 0
        if (periodScrollInfo.startNumber < 1 || periodScrollInfo.startNumber >= 7) {
            periodScrollInfo.startNumber = 0; // 周日是一周的第一天
        }
    }

    @Override
    public long getStartOfTimestamp () {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);
        // DAY_OF_WEEK runs from 1 for Sunday to 7. A Wednesday gives 4, so day is 3 and the
        // calendar steps back three days to Sunday. This uses the default Calendar time zone.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int day = dayOfWeek - 1; // 以周日为一周的第一天，DAY_OF_WEEK 为 [1, 7]，减 1 即为距周日的天数
        // 得到当前日期所在周的周日
        calendar.add(Calendar.DATE, -day);
        // 得到当前天的零点
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);
        return  calendar.getTimeInMillis();
    }

    @Override
    public long getOffsetTimeStamp() {
        // 计算相对周日零点的偏移量 timestamp
        long offsetTimestamp = scrollInfo.startNumber * (24 * 60 * 60 * 1000L);

        offsetTimestamp = offsetTimestamp + scrollInfo.startHour * (60 * 60 * 1000L);
        offsetTimestamp = offsetTimestamp + scrollInfo.startMinute * (60 * 1000L);
        return offsetTimestamp;
    }

    /**
     * 循环周期的时间戳
     * @return 周期的毫秒数，即 timeCycleNumber 周
     */
    @Override
    public long getCycleTimeStamp () {
        // The long literal keeps the product in long arithmetic. timeCycleNumber 2 gives
        // 1,209,600,000 ms.
        return scrollInfo.timeCycleNumber * (7 * 24 * 60 * 60 * 1000L);
    }
}
