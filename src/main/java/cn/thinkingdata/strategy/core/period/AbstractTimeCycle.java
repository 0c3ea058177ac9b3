/*
 * Holds the task's absolute start and end times in milliseconds, which every cycle subclass
 * shares, and tests whether the current time falls between them.
 */
package cn.thinkingdata.strategy.core.period;

import cn.thinkingdata.core.utils.TimeUtil;
import cn.thinkingdata.strategy.utils.AnalyticUtils;

abstract public class AbstractTimeCycle implements ITimeCycle {

    protected long startTime;
    protected long endTime;
    /**
     * Unit, count and start settings; subclass constructors may replace the object or adjust it in
     * place.
     */
    protected PeriodScrollInfo scrollInfo;

    /**
     * Explicit stamps are used only when both are nonzero; otherwise the period strings are parsed
     * with the given pattern and zone offset. Any bound that is still 0, as when no info is
     * passed, becomes the construction time, so that range is a single instant.
     */
    public AbstractTimeCycle(TaskPeriodInfo taskPeriodInfo, PeriodScrollInfo limitStartInfo){
        if(taskPeriodInfo != null){
            if(taskPeriodInfo.periodStartStamp != 0L && taskPeriodInfo.periodEndStamp != 0L){
                this.startTime = taskPeriodInfo.periodStartStamp;
                this.endTime = taskPeriodInfo.periodEndStamp;
            }else{
                this.startTime = TimeUtil.getFormatDate(taskPeriodInfo.periodStart,
                        taskPeriodInfo.timePattern, taskPeriodInfo.zoneOffset).getTime();
                this.endTime = TimeUtil.getFormatDate(taskPeriodInfo.periodEnd,
                        taskPeriodInfo.timePattern, taskPeriodInfo.zoneOffset).getTime();
            }

        }
        if(startTime == 0L){
            startTime = AnalyticUtils.getCurrentTimeStamp();
        }
        if(endTime == 0L){
            endTime = AnalyticUtils.getCurrentTimeStamp();
        }
        this.scrollInfo = limitStartInfo;
    }

    @Override
    public boolean isWithInPeriod() {
        long now = AnalyticUtils.getCurrentTimeStamp();
        // Both bounds are inclusive.
        if(now >= startTime && now <= endTime){
            return true;
        }

        return false;
    }

}
