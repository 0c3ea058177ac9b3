/*
 * Builds one strategy-engine task from its JSON definition. The constructor runs loadFields first,
 * because it sets taskId, tzOffset, triggerInfo and startEndLimit. loadTrigger and the Audience,
 * Experiment, FrequencyLimit, UserFatigueControl and MessageTemplate parts are then built, each
 * receiving this task or tzOffset. Any exception stops the sequence silently, so later members
 * remain null and callers must tolerate partially built tasks.
 */
package cn.thinkingdata.strategy.core.task;

import cn.thinkingdata.strategy.core.audience.Audience;
import cn.thinkingdata.strategy.core.exp.Experiment;
import cn.thinkingdata.strategy.core.frequency.FrequencyLimit;
import cn.thinkingdata.strategy.core.frequency.UserFatigueControl;
import cn.thinkingdata.strategy.core.period.StartEndLimit;
import cn.thinkingdata.strategy.core.period.TaskPeriodInfo;
import cn.thinkingdata.strategy.core.result.MessageTemplate;
import cn.thinkingdata.strategy.core.trigger.DelayTrigger;
import cn.thinkingdata.strategy.core.trigger.SingleTrigger;
import cn.thinkingdata.strategy.core.trigger.TriggerFilter;
import cn.thinkingdata.strategy.core.trigger.entity.TriggerInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 策略引擎任务
 */
public final class StrategyTask {
    /**
     * 应用 ID
     */
    public final String appId;
    /**
     * 用户 ID
     */
    public final String userId;

    /**
     * 任务 ID
     */
    public String taskId;
    /**
     * 项目 ID
     */
    public String projectId;
    /**
     * 时区偏移
     */
    public double tzOffset;
    /**
     * 当前版本号
     */
    public long currentVersion;
    /**
     * 通道消息类型
     */
    public String channelMsgType;
    /**
     * 通道 ID
     */
    public String channelId;
    /**
     * 推送模式，默认 1
     */
    public int taskType;
    /**
     * 触发条件
     */
    public TriggerFilter triggerFilter;
    /**
     * 结果模板
     */
    public MessageTemplate messageTemplate;
    /**
     * 触发信息
     */
    public TriggerInfo triggerInfo;

    /**
     * 受众人群
     */
    public Audience audience;

    /**
     * 开启/停止 策略 时间区间
     */
    public StartEndLimit startEndLimit;

    /**
     * 用户疲劳度控制: 不同 策略之间的疲劳度控制
     */
    public UserFatigueControl fatigueLimit;
    /**
     * 策略之间推送的频控
     */
    public FrequencyLimit frequencyLimit;
    /**
     * AB 实验
     */
    public Experiment experiment;

    /**
     * 事件超时时间
     */
    public long eventTimeout;

    public StrategyTask(String appId, String userId, JSONObject taskData) {
        this.appId = appId;
        this.userId = userId;

        try {
            // 先加载其他字段
            loadFields(taskData);
            // 加载触发器
            loadTrigger(taskData);
            // 是否目标人群
            boolean isTargetUser = taskData.optBoolean("isTargetUser");
            // 客户端推送参数
            String clientQpStr = taskData.optString("clientQp");
            // A missing clientQp arrives as "", which is not valid JSON, so the task falls back to
            // an empty object rather than failing.
            JSONObject clientQp;
            try {
                clientQp = new JSONObject(clientQpStr);
            } catch (JSONException e) {
                clientQp = new JSONObject();
            }
            // 推送 ID
            String pushId = taskData.optString("pushId");
            // 初始化人群
            audience = new Audience(this, isTargetUser, clientQp, pushId);
            // 初始化实验
            experiment = new Experiment(taskData, tzOffset);
            // 初始化时间频次
            frequencyLimit = new FrequencyLimit(this, taskData);
            // 初始化用户疲劳度控制
            fatigueLimit = new UserFatigueControl(this, taskData);
            // 初始化结果模板
            messageTemplate = new MessageTemplate(this, taskData);
        } catch (Exception e) {
        }
    }

    /**
     * Also creates triggerInfo from appId, taskId and userId, so taskId must be read before it.
     * A missing tzOffset becomes NaN via optDouble. taskType (from pushMode) defaults to 1, and eventTimeout
     * defaults to 5000 ms.
     */
    public final void loadFields(JSONObject taskData) {
        taskId = taskData.optString("taskId");
        projectId = taskData.optString("projectId");
        triggerInfo = new TriggerInfo(appId, taskId, userId);
        tzOffset = taskData.optDouble("tzOffset");
        currentVersion = taskData.optLong("currentVersion");
        channelMsgType = taskData.optString("channelMsgType");
        channelId = taskData.optString("channelId");
        taskType = taskData.optInt("pushMode", 1);
        String startDate = taskData.optString("startDate");
        String endDate = taskData.optString("endDate");
        eventTimeout = taskData.optLong("eventTimeout", 5 * 1000);

        // Only the string bounds, zone offset and pattern are set here; periodStartStamp and
        // periodEndStamp are left at 0. The pattern must match the startDate and endDate text.
        TaskPeriodInfo taskPeriodInfo = new TaskPeriodInfo();
        taskPeriodInfo.periodStart = startDate;
        taskPeriodInfo.periodEnd = endDate;
        taskPeriodInfo.zoneOffset = tzOffset;
        taskPeriodInfo.timePattern = "yyyy-MM-dd HH:mm:ss";
        startEndLimit = new StartEndLimit(taskPeriodInfo);
    }

    public final void loadTrigger(JSONObject taskData) {
        // A missing or malformed triggerRule makes JSONArray construction throw, which is ignored.
        // triggerFilter then stays null, as it also does for any triggerType other than 3 (single) or 5
        // (delay).
        String triggerRule = taskData.optString("triggerRule");
        JSONArray triggerRuleArray = null;
        try {
            triggerRuleArray = new JSONArray(triggerRule);
        } catch (Exception ignored) {
        }
        if (triggerRuleArray != null) {
            int triggerType = taskData.optInt("triggerType");
            if (triggerType == 3) {
                triggerFilter = new SingleTrigger(this, triggerRuleArray);
            } else if (triggerType == 5) {
                triggerFilter = new DelayTrigger(this, triggerRuleArray, taskData.optInt("pushType"), taskData.optString("endDate"));
            }
        }
    }
}
