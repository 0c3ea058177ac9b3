/*
 * Mutable cycle settings, filled by the factory and clamped in place by the rolling-cycle
 * constructors.
 */
package cn.thinkingdata.strategy.core.period;

public class PeriodScrollInfo {
    public int startHour;
    public int startMinute;
    /**
     * 周几/每个月几号
     */
    public int startNumber;

    /**
     * 周期单位数
     */
    public int timeCycleNumber;
    /**
     * 周期单位
     */
    public TimeCycleUnit timeCycleUnit;
}
