/*
 * Frequency cap for one task and user. parseLimitInfo reads the "frequencyLimits" JSON string and,
 * when it is enabled, builds at most one (time cycle, maxTimes) pair from the first rule. Counts
 * are read and added through StrategyDataBaseHelper with a FrequencyLimitInfo built from appId,
 * the client user id and taskId.
 */
package cn.thinkingdata.strategy.core.frequency;

import android.util.Pair;

import cn.thinkingdata.strategy.core.period.ITimeCycle;
import cn.thinkingdata.strategy.core.period.PeriodLimitFactory;
import cn.thinkingdata.strategy.core.task.StrategyTask;
import cn.thinkingdata.strategy.storage.db.FrequencyLimitInfo;
import cn.thinkingdata.strategy.storage.db.StrategyDataBaseHelper;
import cn.thinkingdata.strategy.utils.CommonUtils;
import cn.thinkingdata.strategy.utils.StrategyLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrequencyLimit extends AbstractTaskLimit {
    /**
     * Created on first use by getFrequencyLimitInfo and reused for every count query and insert.
     */
    private FrequencyLimitInfo mFrequencyLimitInfo;


    public FrequencyLimit(StrategyTask task,JSONObject taskData){
        super(task,taskData);
    }

    private FrequencyLimitInfo getFrequencyLimitInfo(){
        if (mFrequencyLimitInfo == null) {
            mFrequencyLimitInfo = new FrequencyLimitInfo();
            mFrequencyLimitInfo.appId = mTask.appId;
            mFrequencyLimitInfo.userId = mClientUserId;
            mFrequencyLimitInfo.taskId = mTask.taskId;
        }
        return this.mFrequencyLimitInfo;
    }

    @Override
    public void parseLimitInfo(JSONObject taskData) throws JSONException {
        if (taskData == null ) {
            return;
        }
        String frequencyLimits = taskData.optString("frequencyLimits");
        // A missing key gives an empty string, and an empty string or bad JSON throws here. The
        // base constructor swallows that, and enableLimit stays false.
        JSONObject jFrequency = new JSONObject(frequencyLimits);
        enableLimit = jFrequency.optBoolean("enableFrequencyLimits");
        if(enableLimit ) {
            JSONArray jFrequencyRuleList = jFrequency.optJSONArray("ruleList");
            if(jFrequencyRuleList != null && jFrequencyRuleList.length()> 0) {
                // Only the first rule is used. A rule with maxTimes of 0 or less, or with no time
                // cycle from PeriodLimitFactory, adds no pair, so isLimit returns false and
                // addLimitCount stores nothing even while enableLimit is true.
                JSONObject jRule = jFrequencyRuleList.optJSONObject(0);
                if(jRule == null){
                    return;
                }
                int maxTimes = jRule.optInt("maxTimes");
                ITimeCycle periodLimit = PeriodLimitFactory.createFrequencyLimit(mTask, jRule);
                if (periodLimit != null && maxTimes > 0) {
                    mLimits.add(new Pair(periodLimit, maxTimes));
                }
            }
        }
    }

    @Override
    public int getLimitCount(long startStamp,long endStamp){
        // Logs the window, then returns the stored count between the two stamps.
        FrequencyLimitInfo limit = getFrequencyLimitInfo();
        StrategyLogger.logInfo("Frequency Limit UserID: " + limit.userId +
                " Start : " + CommonUtils.getLogFormatTime(startStamp) +
                " End : " + CommonUtils.getLogFormatTime(endStamp));
        return StrategyDataBaseHelper.getHelper().getFrequencyLimitCount(getFrequencyLimitInfo(), startStamp, endStamp);
    }

    @Override
    public void addLimitStorage() {
        StrategyDataBaseHelper.getHelper().addFrequencyLimit(getFrequencyLimitInfo());
    }

}
