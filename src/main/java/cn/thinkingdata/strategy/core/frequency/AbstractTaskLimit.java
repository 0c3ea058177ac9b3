/*
 * Base for per-task limits. The constructor lets the subclass parse the task JSON into enableLimit
 * and mLimits, and it logs parse failures, so a bad definition can leave the limit disabled or
 * partly built. isLimit compares each (time cycle, maximum) pair with the count the subclass reads
 * from storage, and addLimitCount records one more use through addLimitStorage.
 */
package cn.thinkingdata.strategy.core.frequency;

import android.util.Pair;

import cn.thinkingdata.strategy.core.period.ITimeCycle;
import cn.thinkingdata.strategy.core.task.StrategyTask;
import cn.thinkingdata.strategy.utils.StrategyLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractTaskLimit implements ITaskLimit  {
    protected final StrategyTask mTask;

    protected boolean enableLimit = false;

    protected List<Pair<ITimeCycle, Integer>> mLimits;

    protected String mClientUserId;

    /**
     * parseLimitInfo runs here, inside the super constructor and before any subclass field
     * initializers, so subclasses must not depend on their own fields while parsing.
     */
    public AbstractTaskLimit(StrategyTask task, JSONObject taskData){
        mTask = task;
        mLimits = new ArrayList<>();
        mClientUserId = task.userId;

        try {
            parseLimitInfo(taskData);
        } catch (Exception e) {
            StrategyLogger.logError(e);
        }
    }

    public abstract void parseLimitInfo(JSONObject taskData) throws JSONException;

    @Override
    public boolean isLimit() {
        if(!enableLimit){
            return false;
        }

        boolean isLimit = false;
        for (Pair<ITimeCycle, Integer> p : mLimits) {
            ITimeCycle timeCycle = p.first;
            // Inactive cycles and negative counts are skipped. The stored count plus this
            // occurrence is compared with the maximum. With a maximum of 3, a stored 2 becomes 3
            // and is allowed, while a stored 3 becomes 4 and returns true at once.
            if (timeCycle.isWithInPeriod()) {
                Pair<Long, Long> periods = timeCycle.getCurrentTimeCycle();
                int currentCount = getLimitCount(periods.first, periods.second);

                if (currentCount >= 0) {
                    // 在当前时间范围内，计入本次
                    currentCount ++;
                    StrategyLogger.logInfo("Current Count: " + currentCount + " Target Count: " + p.second);
                    if (currentCount > p.second) {
                        isLimit = true;
                    } else {
                        isLimit = false;
                    }

                    if (isLimit) {
                        return isLimit;
                    }
                }
            }
        }

        // Reached only when no pair was exceeded, so the result is false.
        return isLimit;
    }

    public abstract int getLimitCount(long startStamp, long endStamp);


    public abstract void addLimitStorage();

    @Override
    public void addLimitCount() {
        if(!enableLimit) {
            return;
        }

        // Nothing is recorded when limits are disabled or no pair was parsed.
        if(mLimits.size()<=0) {
            return;
        }

        addLimitStorage();
    }

}
