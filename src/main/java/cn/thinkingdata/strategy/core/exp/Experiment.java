/*
 * Reads an experiment's settings from a task JSON object into public fields. The flags, dates and
 * first group are read only when expConfig exists and enableExp is true; otherwise enabled stays
 * false and every other field keeps its default.
 */
package cn.thinkingdata.strategy.core.exp;

import cn.thinkingdata.core.utils.TimeUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Experiment {
    public boolean enabled;
    public boolean pushEnabled;
    public boolean sampled;
    public boolean allowEmptyGroup;
    public boolean finished;
    public int cycleType;
    public long startTime;
    public long endTime;
    public String groupId;

    public Experiment(JSONObject json, double timeZoneOffset) {
        JSONObject expConfig;
        // The assignment to enabled sits inside the condition, so it is only set when expConfig is
        // present.
        if ((expConfig = json.optJSONObject("expConfig")) != null && (this.enabled = expConfig.optBoolean("enableExp"))) {
            this.sampled = expConfig.optBoolean("expSampleOut");
            this.allowEmptyGroup = expConfig.optBoolean("expEntityIdExist");
            this.cycleType = expConfig.optInt("expType");
            this.finished = expConfig.optBoolean("expReleasePushStarted");
            String startDate = expConfig.optString("expStartDate");
            String endDate = expConfig.optString("expEndDate");
            // Both dates are parsed with the given timeZoneOffset in the yyyy-MM-dd HH:mm:ss
            // pattern, and a missing date reads as an empty string.
            this.startTime = TimeUtil.getFormatDate(startDate, "yyyy-MM-dd HH:mm:ss", timeZoneOffset).getTime();
            this.endTime = TimeUtil.getFormatDate(endDate, "yyyy-MM-dd HH:mm:ss", timeZoneOffset).getTime();
            JSONArray groupList;
            JSONObject group;
            // Only the first entry of groupContentList is read. groupId and pushEnabled stay unset when
            // that entry is absent or not an object.
            if ((groupList = json.optJSONArray("groupContentList")) != null && groupList.length() >= 0 && (group = groupList.optJSONObject(0)) != null) {
                this.groupId = group.optString("expGroupId");
                this.pushEnabled = group.optBoolean("isPush");
            }

        }
    }
}
