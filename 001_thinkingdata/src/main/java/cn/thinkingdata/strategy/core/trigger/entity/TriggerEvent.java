package cn.thinkingdata.strategy.core.trigger.entity;

import java.util.Date;

/**
 * 触发事件信息
 */
public final class TriggerEvent {
    public final String eventName;
    public final String appId;
    public final String clientUid;
    public String taskId;
    public String triggerTime;
    public Date startTime;
    public Date endTime;
    public int count;
    /**
     * sentCount starts at zero for every new event, while count keeps the int default until set.
     */
    public int sentCount = 0;

    public TriggerEvent(String eventName, String appId, String clientUid) {
        this.eventName = eventName;
        this.appId = appId;
        this.clientUid = clientUid;
    }
}
