/*
 * Frequency-limit record identified by app, user and task. timeStamp is left out of equals and
 * hashCode, so records for the same triple match whatever their times.
 */
package cn.thinkingdata.strategy.storage.db;

import android.text.TextUtils;

import java.util.Objects;

public class FrequencyLimitInfo {

    public String appId;
    public String userId;
    public String taskId;
    public long timeStamp;

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof FrequencyLimitInfo){
            FrequencyLimitInfo limitInfo = (FrequencyLimitInfo) obj;
            // TextUtils.equals treats two nulls as equal.
            if(TextUtils.equals(appId,limitInfo.appId) && TextUtils.equals(userId,limitInfo.userId) && TextUtils.equals(taskId,limitInfo.taskId)){
                return true;
            }else {
                return false;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(appId,userId,taskId);
    }
}
