package cn.thinkingdata.strategy.core.trigger.entity;

import java.util.ArrayList;

/*
触发批次信息
 */
public final class TriggerBatch {

    public long timestamp;
    public String appId;
    public String clientUid;

    /**
     * This is a raw list, so the element type is not fixed by this class.
     */
    public ArrayList tasks;

}
