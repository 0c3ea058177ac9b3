/*
 * Base for frequency limits: the constructor stores the task and lets a subclass's parse set
 * enabled and fill rules, isReached checks each current rule against stored trigger counts, and
 * onTrigger records a new trigger.
 */
package cn.thinkingdata.strategy.core.frequency;

import android.util.Pair;

import cn.thinkingdata.strategy.core.period.Period;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.utils.StrategyLogger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FrequencyLimit {

    /**
     * Each entry is a Pair of a Period and an Integer maximum.
     */
    public final ArrayList rules;
    public boolean enabled = false;
    public final Task task;
    public final String taskId;

    public FrequencyLimit(Task task, JSONObject ruleDef) {
        this.task = task;
        this.rules = new ArrayList();
        this.taskId = this.task.clientUid;

        // Any exception from parse is swallowed, keeping whatever enabled and rules it had set
        // before failing.
        try {
            this.parse(ruleDef);
        } catch (Exception e) {
        }

    }

    public abstract void parse(JSONObject ruleDef) throws JSONException;

    public final boolean isReached() {
        if (!this.enabled) {
            return false;
        }
        int size = this.rules.size();
        for (int i = 0; i < size; i++) {
            Pair rule = (Pair) this.rules.get(i);
            Period period = (Period) rule.first;
            if (!period.isCurrent()) {
                continue;
            }
            Pair range = period.getRange();
            int count = this.countTriggers((Long) range.first, (Long) range.second);
            // A negative count means the count could not be read, and that rule is skipped.
            if (count < 0) {
                continue;
            }
            StrategyLogger.logInfo("Current Count: " + (count + 1) + " Target Count: " + rule.second);
            // count + 1 includes the trigger about to happen: with maxTimes 3, a count of 2 gives
            // 3 > 3, false, so the third is allowed, while a count of 3 gives 4 > 3 and the limit
            // is reached.
            if ((count + 1) > (Integer) rule.second) {
                return true;
            }
        }
        return false;
    }

    public abstract int countTriggers(long start, long end);

    public abstract void saveTrigger();

    public void onTrigger() {
        if (this.enabled && this.rules.size() > 0) {
            this.saveTrigger();
        }
    }

}
