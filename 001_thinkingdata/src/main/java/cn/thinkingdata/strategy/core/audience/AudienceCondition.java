/*
 * Holds one audience targeting condition of a task: a rule group built from the audience JSON and
 * a condition string. The rule is built once in the constructor, and the builder also fills the
 * filters list. resolveCondition turns the condition into a value, reading "client:" fields from
 * the rule context and then from remote config client params, and caches any non-empty result.
 */
package cn.thinkingdata.strategy.core.audience;

import android.text.TextUtils;

import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.rules.support.composite.CompositeRule;
import cn.thinkingdata.strategy.utils.RuleUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 定向条件
 */
public final class AudienceCondition {

    public final boolean enabled;
    /**
     * 规则组
     */
    public final CompositeRule rule;

    /**
     * 定向条件
     */
    public final String condition;
    /**
     * 任务对象
     */
    public final Task task;
    /**
     * filts规则
     */
    public final ArrayList filters = new ArrayList<>();

    /**
     * 规则解析后的计算值
     */
    public String resolvedValue;

    /**
     * If building the rule throws, the stack trace is printed and rule stays null.
     */
    public AudienceCondition(Task task, boolean enabled, JSONObject audience, String condition) {
        this.enabled = enabled;
        this.condition = condition;
        this.task = task;
        CompositeRule builtRule = null;
        try {
            // A missing "relation" reads as 0, and the task's timezone offset is passed to the
            // rule builder.
            builtRule = RuleUtils.buildRuleGroupWithColumns(audience.optInt("relation"),
                    audience.optJSONArray("filts"), task.tzOffset, filters);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.rule = builtRule;
    }

    public final String resolveCondition(RuleContext context) {
        // Only a non-empty result is cached, so an empty one is worked out again on every call.
        if (TextUtils.isEmpty(resolvedValue)) {
            if (TextUtils.isEmpty(condition)) {
                resolvedValue = "";
            } else if (context == null) {
                resolvedValue = "";
            } else {
                String ret = condition;
                // Splitting on ":" takes the second segment as the field, e.g. "client:level"
                // looks up "level"; a condition without "client:" is returned unchanged.
                if (condition.contains("client:")) {
                    String[] arr = condition.split(":");
                    if (arr.length < 2) {
                        ret = "";
                    } else {
                        String feild = arr[1];
                        Object obj = context.getValue(feild);
                        if (obj == null || obj.toString().length() == 0) {
                            // The client parameter from remote config is the fallback when the
                            // context has no value or an empty one.
                            obj = TDRemoteConfig.getClientParamValueForKey(feild);
                        }
                        if (obj == null || obj.toString().length() == 0) {
                            ret = "";
                        } else {
                            ret = obj.toString();
                        }
                    }
                }
                resolvedValue = ret;
            }
        }
        return resolvedValue;
    }
}
