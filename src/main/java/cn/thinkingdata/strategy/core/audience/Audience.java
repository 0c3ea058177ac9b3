/*
 * Holds one audience for a task. The constructor turns the JSON "relation" and "filts" into a
 * CompositeRule, passing the task's tzOffset and letting parseCompound fill matchedFilters.
 * resolveExpression turns the expression into a string once and then reuses it. UserFatigueControl
 * reads that string to key its touch counts.
 */
package cn.thinkingdata.strategy.core.audience;

import android.text.TextUtils;

import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.strategy.core.task.StrategyTask;
import cn.thinkingdata.strategy.rules.api.Facts;
import cn.thinkingdata.strategy.rules.support.composite.CompositeRule;
import cn.thinkingdata.strategy.utils.CommonUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 受众/人群定义规则包装器。<br>
 * 将人群规则(JSON格式)解析为CompositeRule，
 * 并解析受众表达式的取值
 */
public final class Audience {
    // 解析规则时由 parseCompound 填充
    public final ArrayList matchedFilters = new ArrayList<>();

    public final CompositeRule rule;

    public final StrategyTask task;

    public final String expression;

    public final boolean enabled;

    public String resolvedValue;

    public Audience(StrategyTask task,boolean enabled,JSONObject jsonObject,String expression){
        this.enabled = enabled;
        this.expression = expression;
        this.task = task;
        CompositeRule tempRule = null;
        // If parsing throws, the error is only printed and rule stays null, so callers must handle
        // a null rule.
        try {
            tempRule = CommonUtils.parseCompound(
                    jsonObject.optInt("relation"),
                    jsonObject.optJSONArray("filts"),
                    task.tzOffset,
                    matchedFilters
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.rule=tempRule;
    }

    public String resolveExpression(Facts facts) {
        // Only a non-empty result is cached. An empty result, such as a missing client parameter
        // or null facts, is recomputed on each call, and once a value is set, later facts are
        // ignored.
        if (TextUtils.isEmpty(resolvedValue)) {
            String result = "";

            if (!TextUtils.isEmpty(expression) && facts != null) {
                // "client:level" looks up "level" in facts first, then in the TDRemoteConfig
                // client params. Only the part after the first colon is used, so "client:a:b" uses
                // "a". Any other expression is returned as it is.
                if (expression.contains("client:")) {
                    // 目前只有client:xxx的形式
                    String[] expr = expression.split(":");
                    if (expr.length >= 2) {
                        String param_key = expr[1];
                        Object value = facts.get(param_key);
                        if (CommonUtils.isEmpty(value)) {
                            value = TDRemoteConfig.getClientParamValueForKey(param_key);
                        }

                        if (!CommonUtils.isEmpty(value)) {
                            result = value.toString();
                        }
                    }
                } else {
                    result = expression;
                }
            }

            resolvedValue = result;
        }

        return resolvedValue;
    }
}
