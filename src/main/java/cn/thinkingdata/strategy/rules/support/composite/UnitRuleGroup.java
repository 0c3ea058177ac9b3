/*
 * A group that holds when every member does, checked in the order added and stopping at the first
 * one that fails; an empty group does not hold. execute runs every member in that order.
 */
package cn.thinkingdata.strategy.rules.support.composite;

import cn.thinkingdata.strategy.rules.api.Facts;
import cn.thinkingdata.strategy.rules.api.Rule;

public class UnitRuleGroup extends CompositeRule {

    @Override
    public boolean evaluate(Facts facts) {
        if (rules.isEmpty()) {
            return false;
        }
        for (Rule rule : rules) {
            if (!rule.evaluate(facts)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void execute(Facts facts) {
        for (Rule rule : rules) {
            rule.execute(facts);
        }
    }
}
