/*
 * Plain mutable holder for one step's event name, key, excluded keys and time gap.
 */
package cn.thinkingdata.strategy.core.trigger.entity;

import java.util.List;

/*
行为序列中的一步
 */
public final class TriggerStep {

    public String eventName;
    public String key;
    public List<String> excludeKeys;
    public long windowGapMillis;

}
