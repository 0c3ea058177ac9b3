/*
 * Contract for a trigger: its time range, which events it accepts, and its rule check against an
 * event context.
 */
package cn.thinkingdata.strategy.core.trigger;

import cn.thinkingdata.strategy.core.period.Period;
import cn.thinkingdata.strategy.rules.api.RuleContext;

/**
 * 触发条件接口
 */
public interface Trigger {

    Period getRange();

    boolean check(RuleContext context);

    boolean accepts(String eventName);
}
