/*
 * Record of one trigger: the app, task and user ids are fixed at construction, while push, group,
 * times, result code and task type are filled in later.
 */
package cn.thinkingdata.strategy.core.trigger.entity;

import java.util.Date;

/**
 * 触发事件信息
 */
public final class TriggerInfo {
    public final String appId;
    public final String taskId;
    public final String userId;
    public String pushId;
    public String expGroupId;
    public Date triggerTime;
    public Date pushTime;
    public int resultCode;
    public int taskType;

    public TriggerInfo(String appId, String taskId, String userId) {
        this.appId = appId;
        this.taskId = taskId;
        this.userId = userId;
    }
}
