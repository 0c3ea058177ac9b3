/*
 * Base for per-task frequency limits. The constructor copies the task's user ID and lets the
 * subclass parse limit rules, each a Period paired with a maximum count. recordTrigger stores a
 * trigger through saveTrigger, and isLimitExceeded checks stored counts against each rule.
 */
package cn.thinkingdata.strategy.core.frequency;

import android.util.Pair;

import cn.thinkingdata.strategy.core.period.Period;
import cn.thinkingdata.strategy.core.task.TaskConfig;
import cn.thinkingdata.strategy.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FrequencyRule {
    public final TaskConfig task;
    public final ArrayList<Pair<Period, Integer>> rules;
    public final String userId;
    public boolean enabled = false;

    public FrequencyRule(TaskConfig task, JSONObject json) {
        this.task = task;
        this.rules = new ArrayList();
        this.userId = task.userId;

        // Any parse exception is swallowed, leaving enabled and rules as they were when it was
        // thrown.
        try {
            this.parseRules(json);
        } catch (Exception e) {
        }

    }

    public abstract void parseRules(JSONObject json) throws JSONException;

    public void recordTrigger() {
        if (this.enabled) {
            // Triggers are stored only when limiting is enabled and at least one rule exists.
            if (this.rules.size() > 0) {
                this.saveTrigger();
            }
        }
    }

    public abstract void saveTrigger();

    // 返回区间内的触发次数，失败时返回 -1
    public abstract int countTriggers(long start, long end);

    public final boolean isLimitExceeded() {
        if (!this.enabled) {
            return false;
        } else {
            boolean isLimit = false;
            Iterator<Pair<Period, Integer>> iterator = this.rules.iterator();

            while(iterator.hasNext()) {
                Pair<Period, Integer> periodPair = iterator.next();
                Period p = periodPair.first;
                // Rules whose period reports it is not in range are skipped.
                if (p.isInRange()) {
                    Pair<Long, Long> pair = p.getRange();
                    // The stored count plus one for the trigger being checked must not exceed the
                    // limit: with maxTimes 3, three stored triggers give 4 > 3 and block, two give
                    // 3 and pass; a count of -1 skips the rule, and the first rule that blocks
                    // ends the loop.
                    int currentCount = this.countTriggers(pair.first, pair.second);
                    if (currentCount >= 0) {
                        ++currentCount;
                        Logger.log("Current Count: " + currentCount + " Target Count: " + periodPair.second);
                        isLimit = currentCount > periodPair.second;
                        if (isLimit) {
                            break;
                        }
                    }
                }
            }

            return isLimit;
        }
    }
}
