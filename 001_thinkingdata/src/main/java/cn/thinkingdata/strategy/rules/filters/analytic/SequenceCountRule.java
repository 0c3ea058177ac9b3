/*
 * Count rule whose `when()` returns false for every context, so it never fires; the constructor
 * only passes its configuration on to `AbstractCountRule`.
 */
package cn.thinkingdata.strategy.rules.filters.analytic;

import cn.thinkingdata.strategy.core.trigger.BaseTrigger;
import cn.thinkingdata.strategy.rules.annotation.RuleWhen;
import cn.thinkingdata.strategy.rules.api.RuleContext;

import org.json.JSONObject;

public class SequenceCountRule extends AbstractCountRule {

    public SequenceCountRule(JSONObject object, BaseTrigger triggerRule) {
        super(object, triggerRule);
    }

    @RuleWhen
    public boolean when(RuleContext data) {
        return false;
    }
}
