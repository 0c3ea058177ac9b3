/*
 * Contract for a trigger that screens event names, inspects event facts and exposes the time cycle
 * its conditions apply to, or null when none exists.
 */
package cn.thinkingdata.strategy.core.trigger;

import cn.thinkingdata.strategy.core.period.ITimeCycle;
import cn.thinkingdata.strategy.rules.api.Facts;

public interface TimedTrigger {

    /**
     * Check if the event is acceptable.
     *
     * @return true on match
     */
    boolean matchesEvent(String eventName);

    /**
     * Inspect the data
     */
    boolean matchesFacts(Facts facts);

    /**
     * Get the time period for this trigger's conditions
     * @return Null if no time period exists
     */
    ITimeCycle getTimeCycle();
}
