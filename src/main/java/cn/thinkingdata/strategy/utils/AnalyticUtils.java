/*
 * Connects the strategy module to the analytics module through TRouter. It sends internal events
 * (trigger records, risk records and client debug records) by building a routed "track" action,
 * and it reads time, identity, time zone and preset properties from the IAnalyticsProvider fetched
 * by route. Each provider lookup handles a missing provider by falling back to device time, the
 * default time zone or an empty string. The name lists mark internal events and the completion
 * event so other code can filter them, and hasTrackTestTaskIds is process-wide static state that
 * stops debug reports of a test task from repeating.
 */
package cn.thinkingdata.strategy.utils;

import android.text.TextUtils;
import android.util.Pair;

import cn.thinkingdata.core.preset.TDPresetModel;
import cn.thinkingdata.core.router.TRouter;
import cn.thinkingdata.core.router.provider.IAnalyticsProvider;
import cn.thinkingdata.core.utils.TimeUtil;
import cn.thinkingdata.strategy.TDStrategy;
import cn.thinkingdata.strategy.core.trigger.entity.TriggerInfo;
import cn.thinkingdata.strategy.rules.api.Facts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyticUtils {

    /**
     * Sent as the "from" value on every track route.
     */
    private static final int PLUGIN_FROM = 4;

    private static final String TRIGGER_EVENT_NAME = "te_ops_client_trigger_record";
    private static final String CLIENT_DEBUG_EVENT = "te_ops_client_debug_test";

    private static final String RISK_RECORD_EVENT = "te_ops_client_risk_record";
    public static final String CHANNEL_TEST_EVENT = "ta_channel_test_event";

    public static final String COMPLETE_EVENT_NAME = "ta_complete_event";

    public static final int WITHOUT_SPLIT_FLOW_ID = 12;
    public static final int RACE_SKIP_PUSH = 10;
    public static final int FREQUENCY_CONTROL = 2;
    public static final int FATIGUE_CONTROL = 3;
    public static final int SAMPLE = 8;
    public static final int EXP_SKIP_PUSH = 9;
    public static final int FAIL = 5;
    public static final int SUCCESS = 6;

    public static final int PUSH_ID_IS_NULL = 13;

    public static final int TARGET_USER_IS_FALSE = 101;
    public static final int CLIENT_QP_IS_FALSE = 102;

    /**
     * Events this module sends itself; isBlackEvent matches them by exact name.
     */
    public static final String[] eventBlackList = {TRIGGER_EVENT_NAME,CLIENT_DEBUG_EVENT,RISK_RECORD_EVENT};
    public static final String[] eventWhiteList = {CHANNEL_TEST_EVENT};

    public static final String[] completeEventList = {COMPLETE_EVENT_NAME};

    /**
     * Shared across all apps in the process. Entries are added in trackClientDebugEvent and never
     * removed here, so each test task id is reported at most once per process.
     */
    public static List<String> hasTrackTestTaskIds = new ArrayList<>();

    /**
     * Exact, case-sensitive match against completeEventList; a null name returns false.
     */
    public static boolean isCompleteEvent(String eventName) {
        for (String completeEventName : completeEventList) {
            if (completeEventName.equals(eventName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * track trigger event
     * @param triggerInfo trigger info
     */
    public static void trackTriggerEvent(TriggerInfo triggerInfo){
        // Any exception, even one from a null triggerInfo, is swallowed, so a failed report never
        // reaches the caller.
        try {
            if (!CommonUtils.isTestTask(triggerInfo.taskType)) {
                //测试任务的数据都保留
                if (triggerInfo.resultCode == TARGET_USER_IS_FALSE || triggerInfo.resultCode == CLIENT_QP_IS_FALSE) {
                    //非测试任务未命中目标人群或客户端属性时不上报
                    return;
                }
            }
            JSONObject trackJson = new JSONObject();
            trackJson.put("#client_user_id", triggerInfo.userId); //用户ID
            trackJson.put("#ops_task_id", triggerInfo.taskId); //任务ID
            trackJson.put("#ops_push_id", triggerInfo.pushId); //推送ID
            trackJson.put("#ops_exp_group_id", triggerInfo.expGroupId);
            trackJson.put("#ops_trigger_time", triggerInfo.triggerTime);
            trackJson.put("#ops_actual_push_time", triggerInfo.pushTime);
            trackJson.put("#ops_push_status", triggerInfo.resultCode);
            // Test tasks go out with trackDebugType 2, all others with 0.
            if (CommonUtils.isTestTask(triggerInfo.taskType)) {
                AnalyticUtils.track(TRIGGER_EVENT_NAME, trackJson, triggerInfo.appId,2);
            } else {
                AnalyticUtils.track(TRIGGER_EVENT_NAME, trackJson, triggerInfo.appId,0);
            }
        }catch (Exception ignore){}
    }

    /**
     * Reports a risk record for the app; any failure is swallowed.
     */
    public static void trackRiskEvent(String appId) {
        try {
            JSONObject trackJson = new JSONObject();
            trackJson.put("#ops_risk_type", "2");
            AnalyticUtils.track(RISK_RECORD_EVENT, trackJson, appId,0);
        }catch (Exception ignore){}
    }

    /**
     * Reports newly pulled test task ids only once. Ids already in hasTrackTestTaskIds are
     * dropped, and nothing is sent if none remain, so a second call with the same ids sends no
     * event. An empty input returns before any JSON is built.
     */
    public static void trackClientDebugEvent(String appId,List<String> taskIds){
        if(taskIds.isEmpty())return;
        try {
            JSONObject trackJson = new JSONObject();
            JSONObject businessJson = new JSONObject();
            businessJson.put("business_type","1");
            businessJson.put("is_pull_success",true);
            JSONArray taskIdArray = new JSONArray();
            for (String taskId : taskIds) {
                //去重，防止重复上报
                if(hasTrackTestTaskIds.contains(taskId))
                    continue;
                // The id is recorded before the send, so a send that fails still counts it as
                // reported.
                hasTrackTestTaskIds.add(taskId);
                taskIdArray.put(taskId);
            }
            if(taskIdArray.length() <= 0)return;
            businessJson.put("ops_task_id_list",taskIdArray);
            trackJson.put("#rcc_pull_result",businessJson);
            AnalyticUtils.track(CLIENT_DEBUG_EVENT, trackJson, appId,2);
        }catch (Exception ignore){}

    }

    /**
     * Builds the route with every parameter and navigates, ignoring any result. Exceptions
     * propagate to the public callers, which catch them.
     */
    private static void track(String eventName, JSONObject properties,String appId, int trackDebugType) {
        TRouter.getInstance().build("/thinkingdata/analytic")
                .withAction("track")
                .withString("eventName", eventName)
                .withString("appId", appId)
                .withInt("from",PLUGIN_FROM)
                .withObject("properties", properties)
                .withInt("trackDebugType", trackDebugType).navigation();
    }

    /**
     * Returns the first element of the provider's time pair, or device time when no provider can
     * be reached. The provider result is cast to a Pair whose first element is a Long.
     */
    @SuppressWarnings("unchecked")
    public static long getCurrentTimeStamp(){
        IAnalyticsProvider analyticsProvider = getAnalyticProvider();
        if(analyticsProvider != null) {
            return ((Pair<Long, Boolean>) analyticsProvider.getCurrentTimeStamp()).first;
        }
        return System.currentTimeMillis();
    }

    /**
     * Same lookup as getCurrentTimeStamp but returns the whole pair; the fallback pairs device
     * time with false.
     */
    @SuppressWarnings("unchecked")
    public static Pair<Long,Boolean> getCurrentTimePair(){
        IAnalyticsProvider analyticsProvider = getAnalyticProvider();
        if(analyticsProvider != null) {
            return (Pair<Long, Boolean>) analyticsProvider.getCurrentTimeStamp();
        }
        return new Pair<Long,Boolean>(System.currentTimeMillis(),false);
    }

    /**
     * Resolves the provider by route on every call. Any routing exception yields null, which each
     * caller in this class checks before use.
     */
    public static IAnalyticsProvider getAnalyticProvider(){
        try{
            return (IAnalyticsProvider)TRouter.getInstance().build("/thinkingdata/provider/analytic").navigation();
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Exact, case-sensitive match against eventBlackList.
     */
    public static boolean isBlackEvent(String eventName){
        for(String blackEventName:eventBlackList){
            if(blackEventName.equals(eventName)){
                return true;
            }
        }
        return false;
    }

    /**
     * Exact match against eventWhiteList.
     */
    public static boolean isWhiteEvent(String eventName){
        for(String whiteEventName:eventWhiteList){
            if(whiteEventName.equals(eventName)){
                return true;
            }
        }
        return false;
    }

    /**
     * Builds rule facts in this order: device preset properties (only when TDStrategy.mContext is
     * set), then the app's analytics properties, then #account_id when a non-empty login id
     * exists, then #distinct_id. Without a provider only the preset properties are present, so
     * there is no #distinct_id fact at all.
     */
    public static Facts buildAnalyticPresetFacts(String appId){
        Facts facts = new Facts();
        if(TDStrategy.mContext != null) {
            Map<String, Object> presetProperties = TDPresetModel.getInstance(TDStrategy.mContext).getPresetProperties();
            for (String key : presetProperties.keySet()) {
                facts.put(key,presetProperties.get(key));
            }
        }
        IAnalyticsProvider analyticsProvider = AnalyticUtils.getAnalyticProvider();
        if(analyticsProvider != null){
            Map<String,Object> rccProperties = analyticsProvider.getAnalyticsProperties(appId);
            for(String key: rccProperties.keySet()){
                facts.put(key,rccProperties.get(key));
            }
            String loginId = analyticsProvider.getLoginId(appId);
            if(!TextUtils.isEmpty(loginId)){
                facts.put("#account_id",loginId);
            }
            facts.put("#distinct_id",analyticsProvider.getDistinctId(appId));
        }
        return facts;
    }

    public static TimeZone getAnalyticsTimeZone(String appId){
        // The device zone is used when the provider is missing or reports no #zone_offset; the
        // offset is cast to Double.
        TimeZone timeZone = TimeZone.getDefault();
        IAnalyticsProvider analyticsProvider = AnalyticUtils.getAnalyticProvider();
        if(analyticsProvider != null){
            Map<String,Object> rccProperties = analyticsProvider.getAnalyticsProperties(appId);
            Object zoneOffset = rccProperties.get("#zone_offset");
            if(zoneOffset != null){
                timeZone = TimeUtil.getTimeZone((Double)zoneOffset);
            }
        }
        return timeZone;
    }

    /**
     * Empty string without a provider; otherwise whatever the provider returns for the app.
     */
    public static String getAccountId(String appId){
        String accountId = "";
        IAnalyticsProvider analyticsProvider = AnalyticUtils.getAnalyticProvider();
        if(analyticsProvider != null){
            accountId = analyticsProvider.getLoginId(appId);
        }
        return accountId;
    }

    /**
     * Empty string without a provider; otherwise the provider's distinct id for the app.
     */
    public static String getDistinctId(String appId){
        String distinctId = "";
        IAnalyticsProvider analyticsProvider = AnalyticUtils.getAnalyticProvider();
        if(analyticsProvider != null){
            distinctId = analyticsProvider.getDistinctId(appId);
        }
        return distinctId;
    }
}
