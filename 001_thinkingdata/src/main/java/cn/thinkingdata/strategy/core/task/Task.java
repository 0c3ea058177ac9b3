/*
 * Builds a strategy task from one JSON configuration object for a given app and client user. The
 * constructor calls loadConfig first, so taskId, tzOffset, identity and periodSpan are set before
 * loadTrigger and the filter and limit objects read them; most of those objects also receive this
 * task itself. Any exception thrown after the two final fields are set is swallowed. A task that
 * failed partway keeps whatever fields were assigned before the failure and leaves the rest null.
 * All other fields are public and can be changed after construction.
 */
package cn.thinkingdata.strategy.core.task;

import cn.thinkingdata.strategy.core.audience.AudienceCondition;
import cn.thinkingdata.strategy.core.exp.Experiment;
import cn.thinkingdata.strategy.core.frequency.ChannelTouchLimit;
import cn.thinkingdata.strategy.core.frequency.TaskFrequencyLimit;
import cn.thinkingdata.strategy.core.period.FixedPeriod;
import cn.thinkingdata.strategy.core.period.PeriodSpec;
import cn.thinkingdata.strategy.core.result.StrategyResultParser;
import cn.thinkingdata.strategy.core.trigger.DelayedEventTrigger;
import cn.thinkingdata.strategy.core.trigger.SingleEventTrigger;
import cn.thinkingdata.strategy.core.trigger.TriggerCheck;
import cn.thinkingdata.strategy.core.trigger.entity.TriggerInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Task {
    public final String appId; //AppId
    public final String clientUid; //客户端用户ID

    public String taskId; //任务ID
    public String projectId; //项目ID
    public double tzOffset; //时区差
    public long currentVersion; //任务版本号
    public String channelMsgType; //通道消息类型
    public String channelId; //'渠道ID'
    public TriggerCheck trigger; //策略触发条件
    public FixedPeriod periodSpan; //策略生效时间范围
    public int pushMode; //推送模式
    public StrategyResultParser resultCollector;
    public TaskFrequencyLimit frequencyControl;
    public ChannelTouchLimit frequencyCounter;
    public Experiment experimentFilter; //实验方案参数解析
    public AudienceCondition audienceFilter; //目标用户筛选参数解析
    public long eventTimeout; // 事件通道过期的等待时长
    public TriggerInfo identity;

    public Task(String appId, String clientUid, JSONObject jsonObject) {
        this.appId = appId;
        this.clientUid = clientUid;
        try {
            // Must run before loadTrigger: triggers read this task's tzOffset, clientUid and
            // periodSpan, which only loadConfig sets.
            this.loadConfig(jsonObject);
            this.loadTrigger(jsonObject);
            boolean isTargetUser = jsonObject.optBoolean("isTargetUser"); // 是否圈选的固定用户
            String clientQp = jsonObject.optString("clientQp"); // 人群圈选时属性,用于精准获取属性值
            JSONObject clientQpJson;
            // clientQp arrives as a JSON string; when it is missing (optString gives "") or
            // malformed, parsing throws and an empty object is used, so audience filtering never
            // gets null.
            try {
                clientQpJson = new JSONObject(clientQp);
            } catch (JSONException e) {
                clientQpJson = new JSONObject();
            }
            String cacheId = jsonObject.optString("pushId");
            this.audienceFilter = new AudienceCondition(this, isTargetUser, clientQpJson, cacheId);
            // Relies on tzOffset already being parsed by loadConfig.
            this.experimentFilter = new Experiment(jsonObject, tzOffset);
            this.frequencyControl = new TaskFrequencyLimit(this, jsonObject);
            this.frequencyCounter = new ChannelTouchLimit(this, jsonObject);
            this.resultCollector = new StrategyResultParser(this, jsonObject);
        } catch (Exception ignored) {}
    }

    /**
     * 加载任务配置
     */
    public final void loadConfig(JSONObject config) {
        this.taskId = config.optString("taskId");
        this.projectId = config.optString("projectId");
        this.identity = new TriggerInfo(this.appId, this.taskId, this.clientUid);
        // org.json's optDouble yields NaN when the key is absent, and that NaN is passed on to
        // every period built from this task.
        this.tzOffset = config.optDouble("tzOffset");
        this.currentVersion = config.optLong("currentVersion");
        this.channelMsgType = config.optString("channelMsgType"); // 消息类型
        this.channelId = config.optString("channelId"); //渠道ID
        // Defaults apply only when the key is absent: pushMode becomes 1 and eventTimeout becomes
        // 5000.
        this.pushMode = config.optInt("pushMode", 1); //获取消息推送类型
        String periodStart = config.optString("startDate");
        String periodEnd = config.optString("endDate");
        this.eventTimeout = config.optLong("eventTimeout", 5000);
        PeriodSpec periodSpec = new PeriodSpec();
        periodSpec.startTime = periodStart;
        periodSpec.endTime = periodEnd;
        periodSpec.tzOffset = tzOffset;
        // startDate and endDate must follow this pattern for FixedPeriod to read them.
        periodSpec.dateFormat = "yyyy-MM-dd HH:mm:ss";
        this.periodSpan = new FixedPeriod(periodSpec); // 固定周期解析
    }

    /**
     * 加载任务触发条件
     */
    public final void loadTrigger(JSONObject config) {
        // triggerRule holds a JSON array encoded as a string; if it is missing or unparseable,
        // arrayTrigger stays null and trigger is left null.
        String trigger = config.optString("triggerRule");
        JSONArray arrayTrigger = null;
        try {
            arrayTrigger = new JSONArray(trigger);
        } catch (Exception ignored) {}

        if (arrayTrigger != null) {
            int triggerType = config.optInt("triggerType");
            // Only types 3 and 5 build a trigger; any other value leaves trigger null. Type 5 also
            // passes the task's endDate, which becomes the second step's period end.
            switch (triggerType) {
                case 3:
                    this.trigger = new SingleEventTrigger(this, arrayTrigger);
                    break;
                case 5:
                    int pushType = config.optInt("pushType");
                    String endTime = config.optString("endDate");
                    this.trigger = new DelayedEventTrigger(this, arrayTrigger, pushType, endTime);
                    break;
            }
        }
    }
}
