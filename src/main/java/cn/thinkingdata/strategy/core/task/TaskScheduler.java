/*
 * Turns remote strategy configuration into per-user tasks and runs analytics events through them
 * to produce push results. There is one scheduler per app id. login syncs the remote task list
 * into the local database and the in-memory task map, then replays events that were queued while
 * tasks were not ready. handleEvent sends each event's facts to evaluateTask for every loaded
 * task. evaluateTask applies event, period, audience, experiment and limit checks in a fixed
 * order, records a result code in the task's trigger info, and posts a templated result to the
 * registered listeners.
 */
package cn.thinkingdata.strategy.core.task;

import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import cn.thinkingdata.core.utils.TimeUtil;
import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.strategy.core.result.MessageTemplate;
import cn.thinkingdata.strategy.core.result.ResultDispatchRunnable;
import cn.thinkingdata.strategy.core.result.ResultListenerRegistry;
import cn.thinkingdata.strategy.core.result.TDStrategyResult;
import cn.thinkingdata.strategy.core.result.TDStrategyResultListener;
import cn.thinkingdata.strategy.core.trigger.timer.TimerTrigger;
import cn.thinkingdata.strategy.rules.api.Facts;
import cn.thinkingdata.strategy.storage.db.StrategyDataBaseHelper;
import cn.thinkingdata.strategy.storage.db.StrategyTaskInfo;
import cn.thinkingdata.strategy.utils.AnalyticUtils;
import cn.thinkingdata.strategy.utils.CommonUtils;
import cn.thinkingdata.strategy.utils.SpUtils;
import cn.thinkingdata.strategy.utils.StrategyLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TaskScheduler {
    /**
     * Registry of schedulers keyed by app id, filled lazily by getInstance.
     */
    public static final ConcurrentHashMap<String, TaskScheduler> instances = new ConcurrentHashMap<>();

    public final String appId;
    /**
     * Set by login and cleared by clearUser; while false, handleEvent drops every event without
     * queueing it.
     */
    public boolean loggedIn = false;
    /**
     * Ids of channel test tasks that have already produced a result. Within this class the list is
     * only appended to, so each such task is skipped by evaluateTask after it fires once.
     */
    public final ArrayList<String> channelTestTaskIds;
    /**
     * Events that arrived before tasks were ready, each paired with the elapsedRealtime at which
     * it was queued; that time later serves as the event time for the delay check.
     */
    public final ArrayList<Pair<Long, JSONObject>> pendingEvents;
    /**
     * Becomes true in flushPendingEvents and is never reset here, so after the first login events
     * go straight to evaluation.
     */
    public boolean eventsReady = false;

    public static long clientStartTime = 0;
    public static long initElapsedRealtime = 0;

    /**
     * In-memory tasks keyed by task id, rebuilt from remote config on login and emptied by
     * clearUser.
     */
    public final HashMap<String, StrategyTask> tasks;

    public TaskScheduler(String appId) {
        this.appId = appId;
        this.channelTestTaskIds = new ArrayList<>();
        this.pendingEvents = new ArrayList<>();
        // Registers a database change listener that holds a reference to this scheduler.
        StrategyDataBaseHelper.addDatabaseChangeListener(new DbChangeListener(this));
        this.tasks = new HashMap<>();
    }

    /**
     * Looks up the map without locking, then checks again under the class lock so that racing
     * callers for the same app id end up sharing one instance.
     */
    public static TaskScheduler getInstance(String appId) {
        TaskScheduler instance = instances.get(appId);
        if (instance == null) {
            synchronized (TaskScheduler.class) {
                instance = instances.get(appId);
                if (instance == null) {
                    instance = new TaskScheduler(appId);
                    instances.put(appId, instance);
                }
            }
        }
        return instance;
    }

    /**
     * Syncs remote tasks for userId into the database and memory, marks the user as logged in,
     * then replays queued events and runs channel test tasks. Calls with any other template code, or
     * with the strategy stopped for this app, do nothing.
     */
    public final void login(String templateCode, String userId) {
        if (CommonUtils.isStrategyStop(this.appId)) {
            return;
        }

        if (TextUtils.equals(templateCode, "td_strategy")) {
            if (TimerTrigger.instance == null) {
                TimerTrigger.instance = new TimerTrigger();
            }
            TimerTrigger timerTrigger = TimerTrigger.instance;
            // 将应用和用户信息发送给定时触发器
            Message message = Message.obtain();
            // Hands the app id and user id to the timer trigger through its handler, so timer work
            // uses the same user as this sync.
            message.what = 101;
            HashMap<String, String> params = new HashMap<>();
            params.put("appId", this.appId);
            params.put("userId", userId);
            message.obj = params;
            timerTrigger.handler.sendMessage(message);
            this.loggedIn = true;

            // The persisted flag key is the app id joined directly to the user id, for example
            // "a1" and "u9" give "a1u9".
            SpUtils.getInstance().putBoolean(this.appId + userId, true);

            // A missing array is treated as empty, which makes the cleanup loops below delete
            // every local and in-memory task for this user.
            JSONArray strategies = TDRemoteConfig.getData(this.appId, templateCode).get("td_strategy_info").arrayValue();
            if (strategies == null) {
                strategies = new JSONArray();
            }

            // Snapshot of the stored tasks taken before any writes below, so the version
            // comparisons use the old versions.
            Map<String, StrategyTaskInfo> localTasks = StrategyDataBaseHelper.getHelper().getTasksByUser(this.appId, userId);
            ArrayList<String> updateTaskIds = new ArrayList<>();
            ArrayList<String> disableTaskIds = new ArrayList<>();
            ArrayList<String> testTaskIds = new ArrayList<>();

            for (int i = 0; i < strategies.length(); i++) {
                JSONObject strategy = strategies.optJSONObject(i);
                if (strategy == null) {
                    continue;
                }

                String taskId = strategy.optString("taskId");
                long taskVersion = strategy.optLong("currentVersion");
                int status = strategy.optInt("status");

                StrategyTaskInfo taskInfo = new StrategyTaskInfo();
                taskInfo.appId = this.appId;
                taskInfo.userId = userId;
                taskInfo.taskId = taskId;
                taskInfo.taskVersion = taskVersion;

                // A disabled task keeps its database row with an empty task body and is not added
                // to updateTaskIds, so the in-memory cleanup drops it while the database cleanup
                // spares it.
                if (status != 1) {
                    disableTaskIds.add(taskId);
                    taskInfo.task = "";
                    StrategyDataBaseHelper.getHelper().updateTask(taskInfo);
                    continue;
                }

                taskInfo.task = strategy.toString();
                StrategyTaskInfo localTaskInfo = localTasks.get(taskId);
                if (localTaskInfo == null) {
                    StrategyDataBaseHelper.getHelper().createNewTask(taskInfo);
                } else {
                    // Version rule, for example with a stored version of 3: remote 5 overwrites
                    // the row and deletes old trigger results, remote 3 overwrites only, and
                    // remote 2 leaves the database unchanged.
                    if (taskVersion >= localTaskInfo.taskVersion) {
                        StrategyDataBaseHelper.getHelper().updateTask(taskInfo);
                        if (taskVersion > localTaskInfo.taskVersion) {
                            StrategyDataBaseHelper.getHelper().deleteTriggerResult(this.appId, userId, taskId);
                        }
                    }
                }

                updateTaskIds.add(taskId);

                // The in-memory task is rebuilt when the remote version is not older than the
                // loaded one. An equal version still replaces the object, which resets its runtime
                // state.
                StrategyTask task = this.tasks.get(taskId);
                if (task == null || taskVersion >= task.currentVersion) {
                    task = new StrategyTask(this.appId, userId, strategy);
                    this.tasks.put(taskId, task);
                }
                if (CommonUtils.isTestTask(task.taskType)) {
                    testTaskIds.add(taskId);
                }
            }

            // Stored tasks that the remote list no longer mentions are removed along with their
            // trigger results and frequency limits.
            for (String taskId : localTasks.keySet()) {
                if (!updateTaskIds.contains(taskId) && !disableTaskIds.contains(taskId)) {
                    StrategyDataBaseHelper.getHelper().deleteTask(this.appId, userId, taskId);
                    StrategyDataBaseHelper.getHelper().deleteTriggerResult(this.appId, userId, taskId);
                    StrategyDataBaseHelper.getHelper().deleteFrequencyLimit(this.appId, userId, taskId);
                }
            }

            // Uses the iterator to remove entries, so the map can change while it is being walked.
            for (Iterator<Map.Entry<String, StrategyTask>> it = this.tasks.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, StrategyTask> entry = it.next();
                if (!updateTaskIds.contains(entry.getKey())){
                    it.remove();
                }
            }

            // Runs after the task map is final, so queued events are evaluated against the synced
            // tasks.
            flushPendingEvents();
            AnalyticUtils.trackClientDebugEvent(this.appId, testTaskIds);
            for (String taskId : testTaskIds) {
                StrategyTask task = this.tasks.get(taskId);
                if (task == null) {
                    continue;
                }
                if (CommonUtils.isChannelTestTask(task.taskType)) {
                    // Channel test tasks are evaluated at once with preset facts. An event time of
                    // 0 skips the delay check in evaluateTask.
                    evaluateTask(task, AnalyticUtils.CHANNEL_TEST_EVENT, AnalyticUtils.buildAnalyticPresetFacts(this.appId), 0);
                }
            }
        }
    }

    /**
     * Drops all in-memory tasks and the logged-in state for the strategy template only. Database
     * rows and queued events are left untouched.
     */
    public final void clearUser(String templateCode, String userId) {
        if (CommonUtils.isStrategyStop(this.appId)) {
            return;
        }

        if (TextUtils.equals(templateCode, "td_strategy")) {
            this.tasks.clear();

            this.loggedIn = false;
            SpUtils.getInstance().putBoolean(this.appId + userId, false);
        }
    }

    /**
     * eventTime is compared with SystemClock.elapsedRealtime in evaluateTask, so callers pass
     * either that clock or 0 to disable the delay check.
     */
    public final void handleEvent(JSONObject eventData, long eventTime) {
        if (CommonUtils.isStrategyStop(this.appId)) {
            return;
        }

        if (eventData == null || !this.loggedIn ) {
            return;
        }

        if (!CommonUtils.isCommonEvent(eventData)) {
            return;
        }

        // The filters above run first, so only common events from a logged-in user are ever
        // queued. Once 20 are queued, further events are dropped until the flush.
        if (!this.eventsReady) {
            // 任务就绪前的事件先缓存，最多 20 条
            if (this.pendingEvents.size() < 20) {
                this.pendingEvents.add(new Pair<>(SystemClock.elapsedRealtime(), eventData));
            }
            return;
        }

        String eventName = eventData.optString("#event_name");
        // 忽略被拦截的事件
        if (AnalyticUtils.isBlackEvent(eventName)) {
            return;
        }

        StrategyLogger.logInfo("Event received:"+eventName);
        for (String taskId : this.tasks.keySet()) {
            StrategyTask task = this.tasks.get(taskId);
            if (task == null) {
                continue;
            }
            // Each task gets its own Facts, so audience substitutions made for one task stay out
            // of the tasks evaluated after it.
            Facts facts = CommonUtils.jsonToFacts(eventData);
            evaluateTask(task, eventName, facts, eventTime);
        }
    }

    /**
     * 刷新并处理登录成功前的待处理事件队列
     */
    public final void flushPendingEvents() {
        // Set before the replay so that handleEvent evaluates each queued event instead of
        // queueing it again.
        this.eventsReady = true;

        if (!this.pendingEvents.isEmpty()) {
            for (Pair<Long, JSONObject> item : this.pendingEvents) {
                handleEvent(item.second, item.first);
            }
            this.pendingEvents.clear();
        }
    }

    /**
     * Runs one task through its checks in order: event match, delay, validity period, fact filter,
     * audience, experiment, then limits. The first failure stops evaluation, and some failures
     * also track a trigger event with a result code. On success it builds a result from the
     * message template and posts it to the listeners.
     */
    public final void evaluateTask(StrategyTask task, String eventName, Facts facts, long eventTime) {
        if (this.channelTestTaskIds.contains(task.taskId)) {
            return;
        }
        // triggerInfo is reused across evaluations, so its fields are cleared first to keep values
        // from an earlier event out of this one's tracking.
        task.triggerInfo.pushId = null;
        task.triggerInfo.expGroupId = null;
        task.triggerInfo.triggerTime = null;
        task.triggerInfo.pushTime = null;
        task.triggerInfo.resultCode = -1;
        task.triggerInfo.taskType = task.taskType;

        boolean isEventMatched = false;
        // A white-listed event skips the event-name match, but it must still pass the fact filter
        // below.
        if (AnalyticUtils.isWhiteEvent(eventName)) {
            isEventMatched = true;
        } else {
            if ( task.triggerFilter != null) {
                isEventMatched = task.triggerFilter.matchesEvent(eventName);
                if (isEventMatched){
                    StrategyLogger.logInfo("Task ("+task.taskId+") contains target event");
                }
            }
        }
        // Delay example: an event queued at 10000 ms and evaluated at 15000 ms with an eventTimeout of
        // 3000 is dropped, because 5000 > 3000.
        if (!isEventMatched) {
            return;
        }
        // 事件发生后超过任务允许的时长则不再处理
        if (eventTime != 0 && SystemClock.elapsedRealtime()-eventTime > task.eventTimeout) return;

        boolean isTaskValid = false;
        // Channel test tasks bypass both the validity period and the fact filter.
        if (CommonUtils.isChannelTestTask(task.taskType)) {
            isTaskValid = true;
        } else {
            isTaskValid = task.startEndLimit != null && task.startEndLimit.isWithInPeriod();
            if (!isTaskValid) {
                StrategyLogger.logInfo("Task ("+task.taskId+") is not in the validity period");
            }
        }
        if (!isTaskValid) {
            return;
        }

        boolean isTaskMatched = false;
        if (CommonUtils.isChannelTestTask(task.taskType)) {
            isTaskMatched = true;
        } else {
            // Without a trigger filter, a task that is not a channel test never matches.
            if (task.triggerFilter != null) {
                isTaskMatched = task.triggerFilter.matchesFacts(facts);
            }
        }
        if (isTaskMatched) {
            task.triggerInfo.triggerTime = new Date(AnalyticUtils.getCurrentTimeStamp());
        }
        if (!isTaskMatched) {
            return;
        }

        // 1.看人群是否满足
        boolean isMatchAudience = false;
        // Audience failures set their code on task.audience.task.triggerInfo, not on
        // task.triggerInfo. The do/while(false) lets each failed check break out to the shared
        // exit.
        if (task.audience == null) {
            isMatchAudience = false;
        } else {
          if (facts == null) {
              isMatchAudience = false;
          } else {
              do {
                  if (!task.audience.enabled) {
                      task.audience.task.triggerInfo.resultCode = AnalyticUtils.TARGET_USER_IS_FALSE;
                      AnalyticUtils.trackTriggerEvent(task.audience.task.triggerInfo);
                      isMatchAudience = false;
                      break;
                  }
                  // 用客户端参数替换对应的属性值
                  for (Object property : task.audience.matchedFilters) {
                      // For each filtered key, a key without a leading '#' is removed from the
                      // facts and set again only when a client parameter exists. A '#' key keeps
                      // its event value unless a client value replaces it.
                      String key = (String) property;
                      Object newValue = TDRemoteConfig.getClientParamValueForKey(key);
                      if (!key.startsWith("#")) {
                          facts.remove(key);
                      }
                      if (newValue != null) {
                          facts.put(key, newValue);
                      }
                  }

                  boolean ruleMatched = true;
                  if (task.audience.rule != null) {
                      StrategyLogger.logInfo("TargetAudience------start trigger rules------");
                      ruleMatched = task.audience.rule.evaluate(facts);
                      StrategyLogger.logInfo("TargetAudience------end trigger rules------result is " + ruleMatched);
                  }
                  if (!ruleMatched){
                      task.audience.task.triggerInfo.resultCode = AnalyticUtils.CLIENT_QP_IS_FALSE;
                      AnalyticUtils.trackTriggerEvent(task.audience.task.triggerInfo);
                      isMatchAudience = false; // 人群过滤表达式不满足
                      break;
                  }

                  // The resolved value must be non-empty for the audience to match. An empty value
                  // ends evaluation with code 13.
                  task.audience.resolvedValue = task.audience.resolveExpression(facts);
                  StrategyLogger.logInfo("Push ID :" + task.audience.resolvedValue);
                  if (TextUtils.isEmpty(task.audience.resolvedValue)) {
                      // 人群结果不允许为空
                      task.audience.task.triggerInfo.resultCode = AnalyticUtils.PUSH_ID_IS_NULL;
                      AnalyticUtils.trackTriggerEvent(task.audience.task.triggerInfo);
                      isMatchAudience = false;
                      break;
                  }
                  isMatchAudience = true;
              } while (false);
          }

          if (isMatchAudience) {
              // 符合人群时记录推送ID
              task.triggerInfo.pushId = task.audience == null?"": task.audience.resolveExpression(null);
          }
        }
        if (!isMatchAudience) {
            return;
        }

        // 人群判断ok，开始继续
        // 2. 实验判断
        boolean exp_stat = true;
        // The group id is recorded whenever an experiment exists, even one that is disabled or
        // finished.
        if (task.experiment != null){
            task.triggerInfo.expGroupId = task.experiment.groupId;
        }

        // Group and period checks apply only to an experiment that is enabled and not finished.
        int exp_err_code = -1;
        // 仅对进行中的实验判断实验组归属及实验有效期
        if (task.experiment != null && task.experiment.enabled && !task.experiment.finished){
            boolean group_invalid = false;
            // An empty group id is rejected with code 12 unless the experiment allows empty
            // groups.
            if (TextUtils.isEmpty(task.experiment.groupId)){
                group_invalid = !task.experiment.allowEmptyGroup;
            }
            if (group_invalid){
                exp_stat = false;
                exp_err_code = AnalyticUtils.WITHOUT_SPLIT_FLOW_ID;
                task.triggerInfo.resultCode = exp_err_code;
                AnalyticUtils.trackTriggerEvent(task.triggerInfo);
            }

            //实验有效期
            if (!group_invalid) {
                do {
                    long timeStamp = AnalyticUtils.getCurrentTimeStamp();
                    // cycleType 1 accepts times inside [startTime, endTime], bounds included, and
                    // rejects others without tracking. Any cycleType other than 1 or 2 always
                    // rejects.
                    if (task.experiment.cycleType == 1) {
                        if (timeStamp >= task.experiment.startTime && timeStamp <= task.experiment.endTime) {
                        } else {
                            exp_stat = false;
                        }
                        break;
                    }
                    if (task.experiment.cycleType != 2) {
                        exp_stat = false;
                        break;
                    }

                    if (timeStamp < task.experiment.startTime) {
                        StrategyLogger.logInfo("Exp type: " + task.experiment.cycleType + " is less than start time");
                        exp_stat = false; // 当前时间早于实验开始时间
                        break;
                    }

                    // Example for cycleType 2 with start 1000 and end 2000: a time of 500 is
                    // rejected without tracking, and a time of 2500 is rejected with code 10.
                    if (timeStamp > task.experiment.endTime) {//指定时间段且当前时间大于实验结束时间
                        exp_stat = false;
                        task.triggerInfo.resultCode = AnalyticUtils.RACE_SKIP_PUSH;
                        AnalyticUtils.trackTriggerEvent(task.triggerInfo);
                        break;
                    }
                } while (false);
            }
        }
        if (!exp_stat) {
            return;
        }

        // 3. 特殊进管拦截
        boolean needBlock = false;

        // The limits are checked in a fixed order and the first hit wins: frequency (2), sampling
        // (8), fatigue (3), then disabled push (9).
        do {
            if (task.frequencyLimit != null) {
                if (task.frequencyLimit.isLimit()){
                    needBlock = true;
                    task.triggerInfo.resultCode = AnalyticUtils.FREQUENCY_CONTROL;
                    AnalyticUtils.trackTriggerEvent(task.triggerInfo);
                    break;
                }
            }

            // Sampling removes the task only while its experiment is enabled and not finished.
            if (task.experiment != null) {
                boolean exp_flag;
                if (task.experiment.enabled && !task.experiment.finished) {
                    exp_flag = true;
                } else {
                    exp_flag = false;
                }
                if (exp_flag && task.experiment.sampled){
                    needBlock = true;
                    task.triggerInfo.resultCode = AnalyticUtils.SAMPLE;
                    AnalyticUtils.trackTriggerEvent(task.triggerInfo);
                    StrategyLogger.logInfo("Task ("+task.taskId+") is sampling and elimination");
                    break;
                }
            }

            if (task.fatigueLimit != null) {
                if (task.fatigueLimit.isLimit()) {
                    needBlock = true;
                    task.triggerInfo.resultCode = AnalyticUtils.FATIGUE_CONTROL;
                    AnalyticUtils.trackTriggerEvent(task.triggerInfo);
                    break;
                }
            }

            if (task.experiment != null) {
                boolean exp_install_flag;
                if (task.experiment.enabled && !task.experiment.finished) {
                    exp_install_flag = false;
                } else {
                    exp_install_flag = true;
                }
                // A running experiment with push disabled records a push time and code 9 and then
                // returns straight away.
                if (!exp_install_flag && !task.experiment.pushEnabled) {
                    needBlock = true;
                    task.triggerInfo.resultCode = AnalyticUtils.EXP_SKIP_PUSH;
                    task.triggerInfo.pushTime = new Date(AnalyticUtils.getCurrentTimeStamp());
                    AnalyticUtils.trackTriggerEvent(task.triggerInfo);
                    StrategyLogger.logInfo("Task ("+task.taskId+") is skip push");
                    return;
                }
            }
        } while (false);

        // 具体业务拦截处理
        if (needBlock) {
            return;
        }

        // 4. 消息模板替换
        TDStrategyResult strategyResult = null;
        // A task without a message template passes every check yet sends nothing, increments no
        // counters and tracks no result.
        if (task.messageTemplate != null){
            MessageTemplate template = task.messageTemplate;
            strategyResult = new TDStrategyResult(template.task.appId, template.task.taskId, template.task.channelMsgType);

            JSONObject content = new JSONObject();
            if (template.contentTemplate != null) {
                try {
                    Iterator<String> keys = template.contentTemplate.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object value = template.contentTemplate.opt(key);
                        // Strings get placeholder replacement and then expression replacement.
                        // Objects are replaced recursively, arrays element by element with
                        // non-object elements and null results left out, and any other value is
                        // copied as is.
                        if (value instanceof String) {
                            String text = MessageTemplate.replaceExpressions(
                                    MessageTemplate.replacePlaceholders((String) value, facts), facts);
                            if (text != null) {
                                content.put(key, text);
                            }
                            continue;
                        }
                        if (value instanceof JSONObject) {
                            JSONObject object = MessageTemplate.replaceObjectPlaceholders((JSONObject) value, facts);
                            if (object != null) {
                                content.put(key, object);
                            }
                            continue;
                        }
                        if (value instanceof JSONArray) {
                            JSONArray array = new JSONArray();
                            JSONArray source = (JSONArray) value;
                            for (int i = 0; i < source.length(); i++) {
                                JSONObject object = MessageTemplate.replaceObjectPlaceholders(source.optJSONObject(i), facts);
                                if (object != null) {
                                    array.put(object);
                                }
                            }
                            content.put(key, array);
                            continue;
                        }
                        content.put(key, value);
                    }
                } catch (Exception e) {
                    // 内容解析失败时保留已处理的部分
                }
            }
            strategyResult.content = content;
            strategyResult.pushId = template.task.audience == null ? "" : template.task.audience.resolveExpression(null);

            JSONObject userParams = new JSONObject();
            // A JSON error on any entry ends the loop, leaving only the parameters collected
            // before it.
            if (template.userParamConfigs != null) {
                for (int i = 0; i < template.userParamConfigs.length(); i++) {
                    try {
                        JSONObject userParam = template.userParamConfigs.optJSONObject(i);
                        if (userParam != null) {
                            String key = userParam.optString("key");
                            Object value = userParam.opt("value");
                            // With no value configured, the default string is used unless a column
                            // value is found. For example, columnName "a:b" is looked up by the
                            // path ["a","b"].
                            if (CommonUtils.isNull(value)) {
                                // 未配置值时使用默认值，若事件中存在对应列则取列值
                                Object defaultValue = userParam.optString("defaultValue");
                                String columnName = userParam.optString("columnName");
                                if (columnName != null) {
                                    Object columnValue = CommonUtils.getColumnValue(facts, columnName.split(":"));
                                    if (columnValue != null) {
                                        defaultValue = columnValue;
                                    }
                                }
                                userParams.put(key, defaultValue);
                            } else {
                                userParams.put(key, value);
                            }
                        }
                    } catch (Exception e) {
                        break;
                    }
                }
            }
            strategyResult.userParams = userParams;

            JSONObject opsProperties = new JSONObject();
            JSONObject receiptProperties = new JSONObject();
            try {
                receiptProperties.put("ops_project_id", template.task.projectId);
                receiptProperties.put("ops_task_id", template.task.taskId);
                receiptProperties.put("ops_exp_group_id", template.task.triggerInfo.expGroupId);
                // The trigger time is formatted as yyyy-MM-dd HH:mm:ss.SSS in the analytics time
                // zone of the task's app.
                receiptProperties.put("ops_trigger_time",
                        TimeUtil.formatDate(template.task.triggerInfo.triggerTime, "yyyy-MM-dd HH:mm:ss.SSS",
                                AnalyticUtils.getAnalyticsTimeZone(template.task.appId)));
                // A fresh random id is generated for every dispatched result, so repeated triggers
                // of the same task carry distinct receipt ids.
                receiptProperties.put("ops_task_exec_detail_id", UUID.randomUUID().toString());
                opsProperties.put("#ops_receipt_properties", receiptProperties);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            strategyResult.opsProperties = opsProperties;
        }

        // 5. 埋点记录及结果回调
        if (strategyResult != null) {
            StrategyLogger.logInfo("Task ("+task.taskId+") will be pushed soon");
            // Holds the registry lock while iterating, and posts each callback to the registry's
            // handler rather than calling listeners inline.
            ResultListenerRegistry registry = ResultListenerRegistry.getInstance();
            synchronized (registry) {
                for (TDStrategyResultListener listener : registry.listeners) {
                    if (listener == null) {
                        continue;
                    }
                    registry.handler.post(new ResultDispatchRunnable(listener, strategyResult));
                }
            }
            // Recording the id here is what makes the check at the top of evaluateTask skip this
            // channel test task from now on.
            if (CommonUtils.isChannelTestTask(task.taskType)) {
                this.channelTestTaskIds.add(task.taskId);
            }

            // Frequency and fatigue counts go up only after a result is posted, so blocked or
            // template-less evaluations never count toward the limits.
            task.triggerInfo.pushTime = new Date(AnalyticUtils.getCurrentTimeStamp());

            // 频控频控次数
            if (task.frequencyLimit != null){
                task.frequencyLimit.addLimitCount();
            }

            // 疲劳度进管次数
            if (task.fatigueLimit != null){
                task.fatigueLimit.addLimitCount();
            }

            // The final code is 5 when no listener is registered and 6 otherwise, and it is
            // tracked even when nobody receives the result.
            if (ResultListenerRegistry.getInstance().listeners.isEmpty()) {
                task.triggerInfo.resultCode = AnalyticUtils.FAIL;
            } else {
                task.triggerInfo.resultCode = AnalyticUtils.SUCCESS;
            }

            AnalyticUtils.trackTriggerEvent(task.triggerInfo);
        }
    }
}
