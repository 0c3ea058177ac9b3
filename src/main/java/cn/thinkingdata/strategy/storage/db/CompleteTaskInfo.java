/*
 * Plain record for a completed task row, with public fields that storage code fills and reads
 * directly. Equality and hashing use only taskId and eventProperties, so rows that differ only in
 * _id, user or timestamps count as the same.
 */
package cn.thinkingdata.strategy.storage.db;

import java.util.Objects;

/** @noinspection RedundantIfStatement*/
public class CompleteTaskInfo{

    public long _id;
    public String appId;
    public String userId;
    public String taskId;
    public int pushType;
    public long triggerTimeStamp;
    public long delayTimeStamp;
    public long endTimeStamp;
    public String eventProperties;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        CompleteTaskInfo that = (CompleteTaskInfo) obj;
        // Objects.equals tolerates nulls, so two records with a null taskId match here.
        if (!Objects.equals(taskId, that.taskId)){
            return false;
        }
        if (!Objects.equals(eventProperties, that.eventProperties)){
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(taskId,eventProperties);
    }
}
