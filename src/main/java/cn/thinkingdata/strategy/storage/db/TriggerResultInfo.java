/*
 * Mutable row storing one trigger evaluation for a task, with its numeric result and related
 * properties.
 */
package cn.thinkingdata.strategy.storage.db;

public class TriggerResultInfo {
    public long _id;
    public String appId;
    public String userId;
    public String taskId;
    public long triggerTimestamp;
    public String relationProperties;
    public double result;
    public int triggerId;
    public String key;
}
