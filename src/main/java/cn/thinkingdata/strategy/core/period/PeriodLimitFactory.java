/*
 * Builds ITimeCycle objects from strategy JSON. createTriggerTimeCycle reads the task's period
 * strings and a symbol code to pick a cycle. createFrequencyLimit takes the current window of the
 * task's startEndLimit as explicit stamps, so its cycles are bounded by that window. Both return
 * null for an unknown code or after a caught exception.
 */
package cn.thinkingdata.strategy.core.period;

import android.util.Pair;

import cn.thinkingdata.strategy.core.task.StrategyTask;
import cn.thinkingdata.strategy.utils.CommonUtils;

import org.json.JSONObject;

public class PeriodLimitFactory {

    public static ITimeCycle createTriggerTimeCycle(JSONObject triggerJson, double dataTimeZoneOffset){
        ITimeCycle timeCycle = null;
        try{

            String periodStart = triggerJson.optString("periodStart");
            String periodEnd = triggerJson.optString("periodEnd");

            TaskPeriodInfo taskPeriodInfo = new TaskPeriodInfo();
            taskPeriodInfo.periodStart = periodStart;
            taskPeriodInfo.periodEnd = periodEnd;
            taskPeriodInfo.zoneOffset = dataTimeZoneOffset;
            // Both period strings must match this pattern, and they are read using
            // dataTimeZoneOffset.
            taskPeriodInfo.timePattern = "yyyy-MM-dd HH:mm:ss";

            String periodTimeSymbol = triggerJson.optString("periodTimeSymbol");

            //fill data by limit type
            PeriodScrollInfo triggerPeriodInfo = new PeriodScrollInfo();
            triggerPeriodInfo.timeCycleNumber = 1;
            // TS01 is daily, TS02 a fixed start–end range, TS03 weekly, TS04 monthly and TS05 a
            // ClientStartTimeCycle; a missing or unknown symbol leaves the result null.
            switch (periodTimeSymbol){
                case "TS01":
                    triggerPeriodInfo.timeCycleUnit = TimeCycleUnit.DAY;

                    String dayStartTime = triggerJson.optString("dayStartTime");
                    // The start-time text goes to CommonUtils.parseStartTime with the info object,
                    // whose startHour and startMinute the daily cycle reads for its offset.
                    CommonUtils.parseStartTime(dayStartTime, triggerPeriodInfo);

                    timeCycle = new DailyScrollTimeCycle(taskPeriodInfo, triggerPeriodInfo);
                    break;
                case "TS02":
                    timeCycle = new StartEndLimit(taskPeriodInfo);
                    break;
                case "TS03":
                    dayStartTime = triggerJson.optString("dayStartTime");
                    triggerPeriodInfo.timeCycleUnit = TimeCycleUnit.WEEK;
                    // optInt yields 0 for a missing key.
                    triggerPeriodInfo.startNumber = triggerJson.optInt("startDay");
                    CommonUtils.parseStartTime(dayStartTime, triggerPeriodInfo);

                    timeCycle = new WeekScrollTimeCycle(taskPeriodInfo, triggerPeriodInfo);
                    break;
                case "TS04":
                    triggerPeriodInfo.timeCycleUnit = TimeCycleUnit.MONTH;
                    // No start time is parsed here; the monthly cycle starts at midnight and
                    // raises a startDay below 1 to 1.
                    triggerPeriodInfo.startNumber = triggerJson.optInt("startDay");

                    timeCycle = new MonthScrollTimeCycle(taskPeriodInfo, triggerPeriodInfo);
                    break;
                case "TS05":
                    timeCycle = new ClientStartTimeCycle(taskPeriodInfo);
                    break;
                default:
                    break;

            }

        }catch (Exception e){
            // Failures are only printed and yield null, because each branch assigns its cycle
            // last.
            e.printStackTrace();
        }
        return timeCycle;
    }

    public static ITimeCycle createFrequencyLimit(StrategyTask task, JSONObject ruleJson){
        ITimeCycle frequencyLimit = null;
        try{
            String ruleType = ruleJson.optString("ruleType");
            // Without the task's trigger range there is nothing to bound the frequency window, so
            // null is returned.
            if(task.startEndLimit == null){
                return null;
            }
            // This window becomes the explicit stamps, which AbstractTimeCycle uses only when both
            // are nonzero.
            Pair<Long, Long> timePair = task.startEndLimit.getCurrentTimeCycle();


            TaskPeriodInfo taskPeriodInfo = new TaskPeriodInfo();
            taskPeriodInfo.periodStartStamp = timePair.first;
            taskPeriodInfo.periodEndStamp = timePair.second;

            // TASK reuses the window as a fixed range, TIME_CYCLE builds a SlideTimeCycle,
            // TIME_CYCLE_ROLL builds a rolling cycle chosen by unit, and CLIENT_START builds a
            // ClientStartTimeCycle.
            switch (ruleType){
                case "TASK":
                    frequencyLimit = new StartEndLimit(taskPeriodInfo);
                    break;
                case "TIME_CYCLE":

                    PeriodScrollInfo timePeriodInfo = new PeriodScrollInfo();
                    timePeriodInfo.timeCycleNumber = ruleJson.optInt("timeCycleNumber");
                    String timeCycleUnit = ruleJson.optString("timeCycleUnit");
                    timePeriodInfo.timeCycleUnit = getTimeCycleUnit(timeCycleUnit);

                    frequencyLimit = new SlideTimeCycle(taskPeriodInfo, timePeriodInfo);
                    break;
                case "TIME_CYCLE_ROLL":
                    timePeriodInfo = new PeriodScrollInfo();
                    // A missing count reads as 0, and the daily, hourly, minute and monthly
                    // rolling constructors raise it to 1.
                    timePeriodInfo.timeCycleNumber = ruleJson.optInt("timeCycleNumber");
                    timeCycleUnit = ruleJson.optString("timeCycleUnit");
                    timePeriodInfo.timeCycleUnit = getTimeCycleUnit(timeCycleUnit);

                    //添加周期
                    JSONObject limitTimeInfo = ruleJson.optJSONObject("timeCycleDef");
                    // timeCycleDef is optional; without it, startNumber, startHour and startMinute
                    // keep their default of 0.
                    if(limitTimeInfo != null){
                        timePeriodInfo.startNumber = limitTimeInfo.optInt("startDay");
                        String timeStart = limitTimeInfo.optString("startTime");
                        CommonUtils.parseStartTime(timeStart, timePeriodInfo);
                    }
                    // A null or unmatched unit leaves frequencyLimit null.
                    if(timePeriodInfo.timeCycleUnit == TimeCycleUnit.DAY){  //按天周期触发
                        frequencyLimit = new DailyScrollTimeCycle(taskPeriodInfo,timePeriodInfo);
                    } else if(timePeriodInfo.timeCycleUnit == TimeCycleUnit.WEEK) { //按周周期触发
                        frequencyLimit = new WeekScrollTimeCycle(taskPeriodInfo,timePeriodInfo);
                    } else if(timePeriodInfo.timeCycleUnit == TimeCycleUnit.MONTH) { //按月周期触发
                        frequencyLimit = new MonthScrollTimeCycle(taskPeriodInfo,timePeriodInfo);
                    } else if(timePeriodInfo.timeCycleUnit == TimeCycleUnit.HOUR) { //按小时周期触发
                        frequencyLimit = new HourScrollTimeCycle(taskPeriodInfo,timePeriodInfo);
                    } else if(timePeriodInfo.timeCycleUnit == TimeCycleUnit.MINUTE) { //按分钟周期触发
                        frequencyLimit = new MinuteScrollTimeCycle(taskPeriodInfo,timePeriodInfo);
                    }

                    break;
                case "CLIENT_START":
                    frequencyLimit = new ClientStartTimeCycle(taskPeriodInfo);
                    break;
                default:
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return frequencyLimit;
    }

    /**
     * Accepts only the exact upper-case or lower-case spelling, so mixed case such as "Day"
     * returns null. A null argument throws NullPointerException from the string switch, which the
     * callers here catch.
     */
    public static TimeCycleUnit getTimeCycleUnit(String unit){
        switch (unit){
            case "MINUTE":
            case "minute":
                return TimeCycleUnit.MINUTE;
            case "HOUR":
            case "hour":
                return TimeCycleUnit.HOUR;
            case "DAY":
            case "day":
                return TimeCycleUnit.DAY;
            case "WEEK":
            case "week":
                return TimeCycleUnit.WEEK;
            case "MONTH":
            case "month":
                return TimeCycleUnit.MONTH;
            default:
                return null;
        }
    }

}
