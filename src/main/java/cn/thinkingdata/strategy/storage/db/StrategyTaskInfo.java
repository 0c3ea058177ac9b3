/*
 * Mutable row holding a stored task with its version.
 */
package cn.thinkingdata.strategy.storage.db;

public class StrategyTaskInfo {

    public String appId;
    public String userId;
    public String taskId;
    public String task;
    public long taskVersion;
}
