/*
 * Groups rules so that evaluate picks the first one, in insertion order, whose evaluate returns
 * true, and execute runs only that one. The choice is kept in a field between the two calls, so
 * execute must follow an evaluate that returned true.
 */
package cn.thinkingdata.strategy.rules.support.composite;

import cn.thinkingdata.strategy.rules.api.Facts;
import cn.thinkingdata.strategy.rules.api.Rule;

/**
 * A special composite rule ensuring that only one rule is executed. Basically activation rules are evaluated in the
 * order they were added. The first rule that returns true for 'evaluate' wins and gets executed, all the other rules are not
 * executed anymore.
 */
public class ActivationRuleGroup extends CompositeRule {

    /**
     * Set by evaluate and read by execute; it keeps its earlier value when a later evaluate finds
     * no match.
     */
    private Rule selectedRule;

    /**
     * Create a new empty (unnamed) activation rule group. Additional rules can later on be added via the
     * {@link CompositeRule#addRule(Object)} method.
     */
    public ActivationRuleGroup() {}

    /**
     * Create a new activation rule group.
     *
     * @param name the name of the group
     */
    public ActivationRuleGroup(String name) {
        super(name);
    }

    /**
     * Create a new activation rule group.
     *
     * @param name        the name of the group
     * @param description the description of the group
     */
    public ActivationRuleGroup(String name, String description) {
        super(name, description);
    }

    /**
     * Create a new activation rule group.
     *
     * @param name        the name of the group
     * @param description the description of the group
     * @param priority    the priority of the group in its execution group
     */
    public ActivationRuleGroup(String name, String description, int priority) {
        super(name, description, priority);
    }

    @Override
    public boolean evaluate(Facts facts) {
        for (Rule rule : rules) {
            // Null entries are skipped, and the loop stops at the first match, so later rules are
            // not evaluated.
            if (rule != null && rule.evaluate(facts)) {
                selectedRule = rule;
                return true;
            }
        }
        return false;
    }

    @Override
    public void execute(Facts facts) {
        // Before any successful evaluate this is null, and execute does nothing.
        if (selectedRule != null) {
            selectedRule.execute(facts);
        }
    }

}
