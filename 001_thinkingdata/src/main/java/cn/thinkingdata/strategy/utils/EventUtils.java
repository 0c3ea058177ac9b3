/*
 * Sends strategy trigger results to the analytics module as events and gathers the property
 * context that rules are evaluated against. Both paths reach the analytics module through TRouter.
 * trackOpsTrigger filters a TriggerInfo, builds its JSON properties and hands them to track.
 * currentTime and buildEventProperties look up the provider through getAnalyticsProvider and fall
 * back to the device clock or to preset properties alone when no provider resolves.
 */
package cn.thinkingdata.strategy.utils;

import android.text.TextUtils;

import cn.thinkingdata.core.preset.TDPresetModel;
import cn.thinkingdata.core.router.TRouter;
import cn.thinkingdata.core.router.provider.IAnalyticsProvider;
import cn.thinkingdata.strategy.TDStrategy;
import cn.thinkingdata.strategy.core.trigger.entity.TriggerInfo;
import cn.thinkingdata.strategy.rules.api.RuleContext;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * 事件工具类
 */
public abstract class EventUtils {

    // ops触发上报事件
    public static final String[] opsEventNames = new String[]{
            "te_ops_client_trigger_record",
            "te_ops_client_debug_test",
            "te_ops_client_risk_record"
    };
    // 测试事件
    public static final String[] channelTestEvents = new String[]{
            "ta_channel_test_event"
    };

    // 用户完成事件
    public static final String[] completeEvents = new String[]{
            "ta_complete_event"
    };
    /**
     * A single raw, untyped list held statically, so its contents are shared by all callers for
     * the life of the process.
     */
    public static final ArrayList pendingEvents = new ArrayList();

    /**
     * 测点点上报
     */
    public static void trackOpsTrigger(final TriggerInfo triggerInfo) {
        // Any exception, including a JSONException from put or a null triggerInfo, is swallowed,
        // and then no event is sent.
        try {
            boolean isPoint = false;
            final int pushStatus = triggerInfo.resultCode;

            // taskType 2 or 3 marks a test event, which is always reported, with debug type 2.
            if ((triggerInfo.taskType == 2) || (triggerInfo.taskType == 3)) {
                isPoint = true;
            }

            // 非测试事件且推送状态为101或102时不上报
            if (!(isPoint) && ((pushStatus == 101) || (pushStatus == 102))) {
                // Example: taskType 1 with resultCode 101 returns here and sends nothing, while
                // taskType 2 with resultCode 101 is still reported.
                return;
            }

            JSONObject object = new JSONObject();
            object.put("#client_user_id", triggerInfo.userId);
            object.put("#ops_task_id", triggerInfo.taskId);
            object.put("#ops_push_id", triggerInfo.pushId);
            object.put("#ops_exp_group_id", triggerInfo.expGroupId);
            object.put("#ops_trigger_time", triggerInfo.triggerTime);
            object.put("#ops_actual_push_time", triggerInfo.pushTime);
            // #ops_push_status carries resultCode, the same value checked as pushStatus above.
            object.put("#ops_push_status", triggerInfo.resultCode);

            // Only the debug type differs between the branches; the event name is always the first
            // entry of opsEventNames.
            if ((triggerInfo.taskType == 2) || (triggerInfo.taskType == 3)) {
                track(opsEventNames[0], object, triggerInfo.appId, 2);  //发送测点点测试事件
            } else {
                track(opsEventNames[0], object, triggerInfo.appId, 0);
            }

        } catch (Exception e) {}
    }

    /**
     * Routes a "track" action to the analytic module with from fixed at 4 and the given debug
     * type, and returns nothing to the caller.
     */
    public static void track(String eventName, JSONObject properties, String appId, int debugType) {
        TRouter.getInstance().build("/thinkingdata/analytic").withAction("track").withString("eventName", eventName).withString("appId", appId).withInt("from",4).withObject("properties", properties).withInt("trackDebugType",debugType).navigation();
    }

    public static long currentTime() {
        IAnalyticsProvider analyticsProvider = getAnalyticsProvider();
        if (analyticsProvider != null) {
            // Uses the first element of the provider's timestamp pair and casts it to long.
            return (long) analyticsProvider.getCurrentTimeStamp().first;
        }
        return System.currentTimeMillis();
    }

    /**
     * 获取SDK分析模块钩子对象
     *
     * @return 分析模块钩子对象
     */
    public static IAnalyticsProvider getAnalyticsProvider() {
        try {
            // Any failure while resolving the route yields null, so every caller must null-check
            // the result.
            return (IAnalyticsProvider) TRouter.getInstance().build("/thinkingdata/provider/analytic").navigation();
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * 获取事件公共属性
     */
    public static RuleContext buildEventProperties(String eventName) {
        // Preset properties go in first, so analytics properties with the same key overwrite them;
        // #distinct_id is then always set, even to null, while #account_id is set only for a
        // non-empty login id.
        RuleContext rule = new RuleContext();
        if (TDStrategy.mContext != null) {
            Map<String, Object> presetProperties = TDPresetModel.getInstance(TDStrategy.mContext).getPresetProperties();
            for (String key : presetProperties.keySet()) {
                rule.put(key, presetProperties.get(key));
            }
        }
        IAnalyticsProvider analyticsProvider = getAnalyticsProvider();
        if (analyticsProvider != null) {
            Map<String, Object> analyticsProperties = analyticsProvider.getAnalyticsProperties(eventName);
            for (String key : analyticsProperties.keySet()) {
                rule.put(key, analyticsProperties.get(key));
            }
        } else {
            // Without a provider the context holds only the presets, with no id fields.
            return rule;
        }

        String loginId = analyticsProvider.getLoginId(eventName);
        if (!TextUtils.isEmpty(loginId)) {
            rule.put("#account_id", loginId);
        }
        String distinctId = analyticsProvider.getDistinctId(eventName);
        rule.put("#distinct_id", distinctId);
        return rule;
    }


}
