/*
 * Base for rule groups: it keeps an ordered list of member rules, each wrapped into a Rule by
 * RuleProxy when added, and leaves evaluate and execute for subclasses to define over that list.
 */
package cn.thinkingdata.strategy.rules.support.composite;

import cn.thinkingdata.strategy.rules.api.Facts;
import cn.thinkingdata.strategy.rules.api.Rule;
import cn.thinkingdata.strategy.rules.core.BasicRule;
import cn.thinkingdata.strategy.rules.core.RuleProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for composite rules.
 */
public abstract class CompositeRule extends BasicRule {

    /**
     * An ArrayList, so rules keep their order of addition, and the same rule can be added twice.
     */
    protected List<Rule> rules = new ArrayList<>();

    /**
     * Create a new composite rule.
     */
    public CompositeRule() {
        // Constructors without a priority chain to the full one with 2147483646, one below
        // Integer.MAX_VALUE, and with placeholder name and description strings.
        this("rule", "description", 2147483646);
    }

    /**
     * Create a new composite rule.
     *
     * @param name the name
     */
    public CompositeRule(String name) {
        this(name, "description", 2147483646);
    }

    /**
     * Create a new composite rule.
     *
     * @param name        the name
     * @param description the description
     */
    public CompositeRule(String name, String description) {
        this(name, description, 2147483646);
    }

    /**
     * Create a new composite rule.
     *
     * @param name        the name
     * @param description the description
     * @param priority    the priority
     */
    public CompositeRule(String name, String description, int priority) {
        super(name, description, priority);
    }

    /**
     * Redeclared abstract so every group must define how its members are evaluated and executed.
     */
    @Override
    public abstract boolean evaluate(Facts facts);

    @Override
    public abstract void execute(Facts facts);

    /**
     * Adds a rule.
     *
     * <p>The given Object is proxied as a Rule.
     *
     * @param rule to add
     */
    public void addRule(Object rule) {
        Rule finalRule = RuleProxy.asRule(rule);
        rules.add(finalRule);
    }

    /**
     * Does nothing; rules are not removed.
     *
     * @param rule ignored
     */
    public void removeRule(Object rule) {

    }
}
