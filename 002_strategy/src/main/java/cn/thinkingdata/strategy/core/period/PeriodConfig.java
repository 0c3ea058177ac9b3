/*
 * Cycle settings: unit code, unit count, and day/hour/minute offsets within a cycle.
 */
package cn.thinkingdata.strategy.core.period;

public final class PeriodConfig {
    public int day;
    public int hour;
    public int minute;
    public int number;
    public int unit;

    public PeriodConfig() {
    }
}
