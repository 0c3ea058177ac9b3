/*
 * Holds the configuration shared by count rules: the counted key, the event name, the integer
 * target `num` read from the rule JSON, and the trigger the rules query through.
 */
package cn.thinkingdata.strategy.rules.filters.analytic;

import cn.thinkingdata.strategy.core.trigger.BaseTrigger;

import org.json.JSONObject;

public class AbstractCountRule {

    protected String key;

    protected String eventName;

    protected int num;
    protected final BaseTrigger triggerRule;


    /**
     * Missing keys give "" or 0 from the opt calls. A null object throws inside the try and leaves
     * all three fields at their defaults, but `triggerRule` is still assigned.
     */
    public AbstractCountRule(JSONObject object, BaseTrigger triggerRule) {
        try {
            this.key = object.optString("key");
            this.eventName = object.optString("eventName");
            this.num = object.optInt("num");
        } catch (Exception e) { /* nothing */ }
        this.triggerRule = triggerRule;
    }

}
