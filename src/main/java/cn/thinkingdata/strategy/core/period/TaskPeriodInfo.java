/*
 * Holds a task's period bounds as strings with their zone offset and time pattern, and as
 * millisecond stamps.
 */
package cn.thinkingdata.strategy.core.period;

/**
 * 任务的周期区间信息
 */
public class TaskPeriodInfo {
    public String periodStart;
    public String periodEnd;
    public double zoneOffset;  // 时区偏移量
    public String timePattern; // 时间格式，例如 "yyyy-MM-dd HH:mm:ss"

    public long periodStartStamp;
    public long periodEndStamp;
}
