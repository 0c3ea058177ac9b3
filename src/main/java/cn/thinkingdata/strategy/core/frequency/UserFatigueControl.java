/*
 * Channel touch limit for one task. parseLimitInfo reads "enableChannelTouchLimits" and the JSON
 * array string "channelTouchLimitsRuleDef". It turns each entry into a week, day, hour or minute
 * fatigue time cycle, bounded by the task's current start and end window and paired with maxTimes.
 * Counts are read and added through StrategyDataBaseHelper with a TouchLimitInfo built from appId,
 * the resolved audience string and channelId. Unlike the base class, addLimitCount always stores a
 * record.
 */
package cn.thinkingdata.strategy.core.frequency;

import android.util.Pair;

import cn.thinkingdata.strategy.core.period.FatigueDayTimeCycle;
import cn.thinkingdata.strategy.core.period.FatigueHourTimeCycle;
import cn.thinkingdata.strategy.core.period.FatigueMinuteTimeCycle;
import cn.thinkingdata.strategy.core.period.FatigueWeekTimeCycle;
import cn.thinkingdata.strategy.core.period.PeriodLimitFactory;
import cn.thinkingdata.strategy.core.period.PeriodScrollInfo;
import cn.thinkingdata.strategy.core.period.TaskPeriodInfo;
import cn.thinkingdata.strategy.core.period.TimeCycleUnit;
import cn.thinkingdata.strategy.core.task.StrategyTask;
import cn.thinkingdata.strategy.storage.db.StrategyDataBaseHelper;
import cn.thinkingdata.strategy.storage.db.TouchLimitInfo;
import cn.thinkingdata.strategy.utils.CommonUtils;
import cn.thinkingdata.strategy.utils.StrategyLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFatigueControl extends AbstractTaskLimit {

    private TouchLimitInfo mTouchLimitInfo;

    public UserFatigueControl(StrategyTask task, JSONObject taskData){
        super(task,taskData);
    }

    /**
     * Built once. Because the audience is resolved with null facts, only a value the Audience has
     * already cached is used, and anything else gives an empty string. The first value stays fixed
     * for this object.
     */
    private TouchLimitInfo getTouchLimitInfo() {
        if (mTouchLimitInfo == null) {
            String audience = "";
            if (mTask.audience == null) {
                audience = "";
            } else {
                audience = mTask.audience.resolveExpression(null);
            }
            mTouchLimitInfo = new TouchLimitInfo(mTask.appId, audience, mTask.channelId);
        }
        return mTouchLimitInfo;
    }

    @Override
    public void parseLimitInfo(JSONObject taskData){
        if (taskData == null) {
            return;
        }
        // When disabled, mLimits stays empty and isLimit returns false, but addLimitCount still
        // stores touches.
        enableLimit = taskData.optBoolean("enableChannelTouchLimits");
        if(!enableLimit) {
            return;
        }

        String strTouchLimit = taskData.optString("channelTouchLimitsRuleDef");
        JSONArray jTouchLimits = null;
        // Malformed or empty JSON is only printed and leaves no pairs, with enableLimit still
        // true.
        try {
            jTouchLimits = new JSONArray(strTouchLimit);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jTouchLimits != null) {
            // The task window is taken once, at parse time. Because this runs inside the base
            // constructor, startEndLimit must already be set on the task, or the resulting
            // exception is swallowed and parsing stops.
            Pair<Long, Long> startEndPairs = mTask.startEndLimit.getCurrentTimeCycle();
            TaskPeriodInfo taskPeriodInfo = new TaskPeriodInfo();
            taskPeriodInfo.periodStartStamp = startEndPairs.first;
            taskPeriodInfo.periodEndStamp = startEndPairs.second;

            for (int i = 0; i < jTouchLimits.length(); i++) {
                JSONObject jTouchLimit = jTouchLimits.optJSONObject(i);
                if (jTouchLimit == null) {
                    continue;
                }
                // maxTimes is 0 when missing and is not checked. Such an entry blocks every
                // occurrence inside its cycle, because 0 stored plus 1 exceeds 0.
                int maxTimes = jTouchLimit.optInt("maxTimes");
                PeriodScrollInfo scrollInfo = new PeriodScrollInfo();
                scrollInfo.timeCycleNumber = jTouchLimit.optInt("timeCycleNumber");
                TimeCycleUnit timeCycleUnit = PeriodLimitFactory.getTimeCycleUnit(jTouchLimit.optString("timeCycleUnit"));
                scrollInfo.timeCycleUnit = timeCycleUnit;
                // Any other unit result adds no pair for this entry.
                if (timeCycleUnit == TimeCycleUnit.WEEK) {
                    FatigueWeekTimeCycle weekLimit = new FatigueWeekTimeCycle(taskPeriodInfo, scrollInfo);
                    mLimits.add(new Pair(weekLimit, maxTimes));
                } else if (timeCycleUnit == TimeCycleUnit.DAY) {
                    FatigueDayTimeCycle dayLimit = new FatigueDayTimeCycle(taskPeriodInfo, scrollInfo);
                    mLimits.add(new Pair(dayLimit, maxTimes));
                } else if (timeCycleUnit == TimeCycleUnit.HOUR) {
                    FatigueHourTimeCycle hourLimit = new FatigueHourTimeCycle(taskPeriodInfo, scrollInfo);
                    mLimits.add(new Pair(hourLimit, maxTimes));
                } else if (timeCycleUnit == TimeCycleUnit.MINUTE) {
                    FatigueMinuteTimeCycle minuteLimit = new FatigueMinuteTimeCycle(taskPeriodInfo, scrollInfo);
                    mLimits.add(new Pair(minuteLimit, maxTimes));
                }
            }
        }
    }

    /**
     * @param startStamp 开始时间
     * @param endStamp 结束时间
     */
    @Override
    public int getLimitCount(long startStamp,long endStamp){
        // Returns the number of touches stored for this appId, audience and channel between the
        // two stamps.
        TouchLimitInfo touchLimitInfo = getTouchLimitInfo();
        StrategyLogger.logInfo("Touch Limit PushID: " + touchLimitInfo.pushId +
                " Start : " + CommonUtils.getLogFormatTime(startStamp) +
                " End : " + CommonUtils.getLogFormatTime(endStamp));
        return StrategyDataBaseHelper.getHelper().getTouchLimitCount(touchLimitInfo, startStamp, endStamp);
    }

    @Override
    public void addLimitStorage() {
        StrategyDataBaseHelper.getHelper().addTouchLimit(getTouchLimitInfo());
    }

    /**
     * Skips the base guard, so a touch is stored even when enableLimit is false or mLimits is
     * empty.
     */
    @Override
    public void addLimitCount() {
        addLimitStorage();
    }

}
