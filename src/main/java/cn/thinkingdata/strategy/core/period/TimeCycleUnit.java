/*
 * Units for cycle lengths. SlideTimeCycle.getMinutes converts all of them except MONTH.
 */
package cn.thinkingdata.strategy.core.period;

public enum TimeCycleUnit {
    DAY, WEEK, MONTH, HOUR, MINUTE
}
