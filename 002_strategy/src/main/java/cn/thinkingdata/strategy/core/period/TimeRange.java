/*
 * Task bounds given either as epoch milliseconds or as date strings with a format and offset.
 */
package cn.thinkingdata.strategy.core.period;

public final class TimeRange {
    public String dateFormat;
    public String endDate;
    public long endMillis;
    public double offset;
    public String startDate;
    public long startMillis;

    public TimeRange() {
    }
}
