/*
 * Evaluates a group in two stages: a conditional rule obtained from getRuleWithHighestPriority is
 * evaluated first, and only if it passes are the remaining members evaluated and the passing ones
 * recorded. Execute then runs the conditional rule, followed by the recorded rules sorted by
 * natural ordering. Both fields are filled by evaluate, so execute depends on a prior evaluate
 * call.
 */
package cn.thinkingdata.strategy.rules.support.composite;

import cn.thinkingdata.strategy.rules.api.Facts;
import cn.thinkingdata.strategy.rules.api.Rule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A composite rule whose other rules are only evaluated when its conditional rule evaluates to true. On execution the
 * conditional rule runs first, followed by the other rules that evaluated to true.
 */
public class ConditionalRuleGroup extends CompositeRule {

    private Rule conditionalRule;
    /**
     * Rebuilt on every evaluate, so execute sees only the rules that passed in the latest
     * evaluation.
     */
    private Set<Rule> successfulEvaluations;

    /**
     * Create a new empty (unnamed) conditional rule group. Additional rules can later on be added via the
     * {@link CompositeRule#addRule(Object)} method.
     */
    public ConditionalRuleGroup() {}

    /**
     * Create a new conditional rule group.
     *
     * @param name the name of the group
     */
    public ConditionalRuleGroup(String name) {
        super(name);
    }

    /**
     * Create a new conditional rule group.
     *
     * @param name        the name of the group
     * @param description the description of the group
     */
    public ConditionalRuleGroup(String name, String description) {
        super(name, description);
    }

    /**
     * Create a new conditional rule group.
     *
     * @param name        the name of the group
     * @param description the description of the group
     * @param priority    the priority of the group in its execution group
     */
    public ConditionalRuleGroup(String name, String description, int priority) {
        super(name, description, priority);
    }

    /**
     * Always returns <code>null</code>.
     */
    private Rule getRuleWithHighestPriority() {
        return null;
    }

    /**
     * TreeSet orders by compareTo and drops any rule that compares equal to one already present.
     */
    private List<Rule> sort(Set<Rule> successfulEvaluations) {
        // Orders the rules by their natural ordering
        return new ArrayList<>(new TreeSet(successfulEvaluations));
    }

    @Override
    public boolean evaluate(Facts facts) {
        successfulEvaluations = new HashSet<>();
        conditionalRule = getRuleWithHighestPriority();

        if (conditionalRule.evaluate(facts)) {
            for (Rule r : rules) {
                // The identity comparison keeps the conditional rule out of the recorded set, so
                // it does not execute twice.
                if (r != conditionalRule && r.evaluate(facts)) {
                    successfulEvaluations.add(r);
                }
            }

            // Returns true once the conditional rule passes, even when no other member does.
            return true;
        }

        return false;
    }

    @Override
    public void execute(Facts facts) {
        // The conditional rule always runs before the other recorded rules.
        conditionalRule.execute(facts);

        for (Rule r : sort(successfulEvaluations)) {
            r.execute(facts);
        }

    }

}
