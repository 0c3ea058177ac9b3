/*
 * A named rule with a priority, whose condition never holds and whose action does nothing until a
 * subclass says otherwise.
 */
package cn.thinkingdata.strategy.rules.core;

import cn.thinkingdata.strategy.rules.api.Facts;
import cn.thinkingdata.strategy.rules.api.Rule;

public class BasicRule implements Rule {

    protected final String name;
    protected final String description;
    protected final int priority;

    public BasicRule(String name, String description, int priority) {
        this.name = name;
        this.description = description;
        this.priority = priority;
    }

    @Override
    public boolean evaluate(Facts facts) {
        return false;
    }

    @Override
    public void execute(Facts facts) {
    }
}
