/*
 * Contract for checks that decide whether a trigger accepts an event name and the event's facts.
 */
package cn.thinkingdata.strategy.core.trigger;

import cn.thinkingdata.strategy.rules.api.Facts;

public interface TriggerFilter {
    boolean matchesEvent(String eventName);

    boolean matchesFacts(Facts facts);
}
