/*
 * Narrower contract holding only event acceptance and the rule check, without a time range.
 */
package cn.thinkingdata.strategy.core.trigger;

import cn.thinkingdata.strategy.rules.api.RuleContext;

/**
 * 触发条件检查接口
 */
public interface TriggerCheck {
    boolean accepts(String eventName);

    boolean check(RuleContext context);
}
