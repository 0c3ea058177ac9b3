/*
 * Turns an object of a class marked @Rule into a Rule: evaluate calls its @Condition method and
 * execute its @Action methods, each with the facts. Inherited public methods count, so a subclass
 * keeps its parent's condition and actions.
 */
package cn.thinkingdata.strategy.rules.core;

import cn.thinkingdata.strategy.rules.annotation.Action;
import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.api.Facts;
import cn.thinkingdata.strategy.rules.api.Rule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class RuleProxy implements Rule {

    private final Object target;
    private Method condition;
    private final List<Method> actions = new ArrayList<>();

    private RuleProxy(Object target) {
        this.target = target;
        // getMethods yields public methods only, inherited ones included, in no fixed order; if
        // several carry @Condition the last one seen wins, and a method marked with both counts
        // only as the condition.
        for (Method method : target.getClass().getMethods()) {
            if (method.isAnnotationPresent(Condition.class)) {
                condition = method;
            } else if (method.isAnnotationPresent(Action.class)) {
                actions.add(method);
            }
        }
        // Actions are optional, but a target with no public @Condition method is rejected here, so
        // evaluate always has a method to call.
        if (condition == null) {
            throw new IllegalArgumentException("Rule " + target.getClass().getName() + " has no @Condition method");
        }
    }

    public static Rule asRule(Object rule) {
        // An object that already implements Rule is returned as it is, even if it also carries
        // @Rule, so it is never wrapped.
        if (rule instanceof Rule) {
            return (Rule) rule;
        }
        if (rule == null || !rule.getClass().isAnnotationPresent(cn.thinkingdata.strategy.rules.annotation.Rule.class)) {
            throw new IllegalArgumentException("Rule " + rule + " is not annotated with @Rule");
        }
        return new RuleProxy(rule);
    }

    @Override
    public boolean evaluate(Facts facts) {
        // The result is cast to Boolean and unboxed, so the condition method has to return a
        // boolean value.
        return (Boolean) invoke(condition, facts);
    }

    @Override
    public void execute(Facts facts) {
        // Actions run one at a time in the order getMethods gave them, and an exception from one
        // stops the rest.
        for (Method action : actions) {
            invoke(action, facts);
        }
    }

    private Object invoke(Method method, Facts facts) {
        try {
            return method.invoke(target, facts);
        } catch (InvocationTargetException e) {
            // An exception thrown inside the rule method arrives wrapped; a RuntimeException is
            // rethrown unchanged, while checked exceptions and errors go out inside a new
            // RuntimeException.
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
