/*
 * Carries a period's bounds as date strings with zone and offset, or as epoch milliseconds.
 */
package cn.thinkingdata.strategy.core.period;

/**
 * 周期描述
 */
public final class PeriodSpec {
    public String startDate;
    public String endDate;
    public String timeZone;
    public double timeOffset;

    public long startMillis;
    public long endMillis;
}
