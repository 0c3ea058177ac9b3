/*
 * Keeps one manager per app id that syncs strategy tasks from remote config into a local SQLite
 * store and an in-memory map, then runs each incoming track event through every task's chain of
 * checks. pullTasks must run before events are evaluated. Until tasksPulled is set, events are
 * ignored. Until eventsReady is set, up to 20 events are buffered, and pullTasks replays them
 * through flushPendingEvents once the task map is current. triggerTask checks, in order, the
 * trigger event, the event age, the validity period, the trigger rule, the audience, the
 * experiment, then frequency and sampling. When all of these pass, it builds a TDStrategyResult,
 * posts it to the registered listeners and reports a result code through the task's reused
 * TriggerInfo.
 */
package cn.thinkingdata.strategy.core.task;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import cn.thinkingdata.core.router.provider.IAnalyticsProvider;
import cn.thinkingdata.core.utils.TimeUtil;
import cn.thinkingdata.core.utils.ZipUtils;
import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.strategy.core.audience.AudienceCondition;
import cn.thinkingdata.strategy.core.exp.Experiment;
import cn.thinkingdata.strategy.core.frequency.ChannelTouchLimit;
import cn.thinkingdata.strategy.core.frequency.FrequencyLimit;
import cn.thinkingdata.strategy.core.period.Period;
import cn.thinkingdata.strategy.core.result.ResultNotifier;
import cn.thinkingdata.strategy.core.result.StrategyResultParser;
import cn.thinkingdata.strategy.core.result.TDStrategyResult;
import cn.thinkingdata.strategy.core.result.TDStrategyResultListener;
import cn.thinkingdata.strategy.core.result.TriggerListenerRegistry;
import cn.thinkingdata.strategy.core.trigger.TriggerCheck;
import cn.thinkingdata.strategy.core.trigger.entity.TriggerInfo;
import cn.thinkingdata.strategy.core.trigger.timer.TimerTrigger;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.rules.api.RuleProperty;
import cn.thinkingdata.strategy.storage.db.DatabaseManager;
import cn.thinkingdata.strategy.storage.db.DbRecord;
import cn.thinkingdata.strategy.utils.StrategyLogger;
import cn.thinkingdata.strategy.utils.EventUtils;
import cn.thinkingdata.strategy.utils.SpUtils;
import cn.thinkingdata.strategy.utils.RuleUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-app coordinator of task sync and event evaluation; its mutable state is plain collections
 * and flags with no locking of their own.
 */
public final class StrategyTaskManager {
    public final String appId;
    /**
     * Tasks from the latest pull whose status was 1, keyed by task id; pullTasks removes every
     * other entry and clearTasks empties the map.
     */
    public final HashMap<String, Task> tasksById;
    /**
     * Ids of pushMode 3 tasks that have already produced a result; triggerTask returns at once for
     * these, so such a task pushes at most once per manager instance.
     */
    public final ArrayList<String> pushedTaskIds;
    /**
     * Buffered events as (elapsedRealtime at arrival, event JSON) pairs, capped at 20 by
     * handleTrackEvent and emptied by flushPendingEvents.
     */
    public final ArrayList<Pair> pendingEvents;
    /**
     * Set by pullTasks and cleared by clearTasks; while it is false, handleTrackEvent neither
     * buffers nor evaluates events.
     */
    public boolean tasksPulled = false;
    /**
     * Set only by flushPendingEvents and reset nowhere in this class, so buffering happens only
     * before the first flush.
     */
    public boolean eventsReady = false;
    public static long lastPushTime = 0L;
    public static long lastSyncTime;

    /**
     * Registry behind getInstance; entries are created under the class lock and never removed
     * here.
     */
    public static final HashMap<String, StrategyTaskManager> instances = new HashMap<>();

    /**
     * Assigns DatabaseManager.changeListener, a static field, so the most recently constructed
     * manager replaces the listener of any earlier one.
     */
    public StrategyTaskManager(String appId) {
        this.appId = appId;
        this.pushedTaskIds = new ArrayList<>();
        this.pendingEvents = new ArrayList<>();
        DatabaseManager.changeListener = new TaskChangeListener(this);
        this.tasksById = new HashMap<>();
    }

    /**
     * Double-checked lookup: the map is read once without the lock and again inside it, so a
     * single manager is created per app id even when creation races.
     */
    public static StrategyTaskManager getInstance(String appId) {
        StrategyTaskManager instance = instances.get(appId);
        if (instance == null) {
            synchronized (StrategyTaskManager.class) {
                instance = instances.get(appId);
                if (instance == null) {
                    instance = new StrategyTaskManager(appId);
                    instances.put(appId, instance);
                }
            }
        }
        return instance;
    }

    /**
     * Has no effect when the strategy is stopped for this app or the template is not td_strategy.
     * Pending events and eventsReady are kept, and the stored flag under the key appId + userId is
     * set back to false.
     */
    public final void clearTasks(String templateCode, String userId) {
        if (SystemConfigManager.getInstance().isStrategyStop(this.appId, "1.3.1")) {
            return;
        }
        if (TextUtils.equals(templateCode, "td_strategy")) {
            this.tasksById.clear();
            this.tasksPulled = false;
            SpUtils.getInstance().putBoolean(this.appId + userId, false);
        }
    }

    /**
     * Replaces the task set for one user with the td_strategy_info array from remote config and
     * reconciles the t_task table against it. Stored rows that are absent from the array are
     * deleted, disabled tasks are blanked, and new or newer versions are written. Buffered events
     * are then replayed, and test-mode tasks are reported and, for pushMode 3, fired at once.
     */
    public final void pullTasks(String templateCode, String userId) {
        if (SystemConfigManager.getInstance().isStrategyStop(this.appId, "1.3.1") || !TextUtils.equals(templateCode, "td_strategy")) {
            return;
        }
        // Creates the shared TimerTrigger lazily if no earlier call has made it.
        if (TimerTrigger.instance == null) {
            TimerTrigger.instance = new TimerTrigger();
        }
        TimerTrigger timerTrigger = TimerTrigger.instance;
        // Posts message 101 with the app and user ids to the timer's handler, so that work runs
        // later on the handler's thread rather than inside this call.
        Message message = Message.obtain();
        message.what = 101;
        HashMap params = new HashMap();
        params.put("appId", this.appId);
        params.put("userId", userId);
        message.obj = params;
        timerTrigger.handler.sendMessage(message);
        // Both flags are set before the remote data is read, and the stored flag uses the same
        // appId + userId key that clearTasks resets.
        this.tasksPulled = true;
        SpUtils.getInstance().putBoolean(this.appId + userId, true);
        // A missing array is treated as empty, so every stored task then falls through to the
        // stale-row deletion below.
        JSONArray strategies = TDRemoteConfig.getData(this.appId, templateCode).get("td_strategy_info").arrayValue();
        if (strategies == null) {
            strategies = new JSONArray();
        }
        // Rows already stored for this app and user, keyed by task id, used to compare versions
        // and to find stale rows.
        HashMap localTasks = DatabaseManager.getInstance().queryTasks(this.appId, userId);
        ArrayList updateTaskIds = new ArrayList();
        ArrayList disableTaskIds = new ArrayList();
        ArrayList testTaskIds = new ArrayList();
        for (int i = 0; i < strategies.length(); i++) {
            JSONObject strategy = strategies.optJSONObject(i);
            if (strategy != null) {
                String taskId = strategy.optString("taskId");
                long taskVersion = strategy.optLong("currentVersion");
                int status = strategy.optInt("status");
                DbRecord dbRecord = new DbRecord();
                dbRecord.appId = this.appId;
                dbRecord.clientUid = userId;
                dbRecord.taskId = taskId;
                dbRecord.taskVersion = taskVersion;
                // Any status other than 1 disables the task: its stored raw data is blanked, and
                // its id goes into disableTaskIds so the stale pass keeps the row. Because the id
                // is not added to updateTaskIds, the task is still dropped from tasksById.
                if (status != 1) {
                    disableTaskIds.add(taskId);
                    dbRecord.rawData = "";
                    DatabaseManager.getInstance().updateTask(dbRecord);
                } else {
                    dbRecord.rawData = strategy.toString();
                    DbRecord localRecord = (DbRecord) localTasks.get(taskId);
                    // A task not stored yet is inserted with its raw JSON gzip-compressed;
                    // listeners are notified only when the insert returns a row id, and any
                    // exception is logged while the loop continues.
                    if (localRecord == null) {
                        DatabaseManager databaseManager = DatabaseManager.getInstance();
                        try {
                            SQLiteDatabase writableDatabase = databaseManager.getWritableDatabase();
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("app_id", dbRecord.appId);
                            contentValues.put("client_uid", dbRecord.clientUid);
                            contentValues.put("task_id", dbRecord.taskId);
                            contentValues.put("raw_data", ZipUtils.gzip(dbRecord.rawData));
                            contentValues.put("task_version", dbRecord.taskVersion);
                            if (writableDatabase.insert("t_task", null, contentValues) > 0L) {
                                DatabaseManager.notifyChanged();
                            }
                        } catch (Exception e) {
                            StrategyLogger.logError(e);
                        }
                    } else if (taskVersion >= localRecord.taskVersion) {
                        DatabaseManager.getInstance().updateTask(dbRecord);
                        if (taskVersion > localRecord.taskVersion) {
                            DatabaseManager.getInstance().deleteTaskHistory(this.appId, userId, taskId);
                        }
                    }
                    // The id counts as active whatever the database outcome, including an older
                    // remote version that did not overwrite the row.
                    updateTaskIds.add(taskId);
                    Task task = (Task) this.tasksById.get(taskId);
                    // The in-memory task is rebuilt when it is absent or when the remote version
                    // is at least its currentVersion, so an equal version is parsed again; an
                    // older remote version keeps the cached task.
                    if (task == null || taskVersion >= task.currentVersion) {
                        task = new Task(this.appId, userId, strategy);
                        this.tasksById.put(taskId, task);
                    }
                    // Push modes 2 and 3 are the test modes collected for the debug report; only
                    // mode 3 is also fired directly below.
                    if (task.pushMode == 2 || task.pushMode == 3) {
                        testTaskIds.add(taskId);
                    }
                }
            }
        }
        // Drop stored tasks that are no longer delivered by the remote config
        for (String staleTaskId : (Set<String>) localTasks.keySet()) {
            // A row that is neither active nor disabled loses its t_task row, its history and its
            // t_task_trigger rows; each delete has its own try, so one failure does not block the
            // others.
            if (!updateTaskIds.contains(staleTaskId) && !disableTaskIds.contains(staleTaskId)) {
                DatabaseManager databaseManager = DatabaseManager.getInstance();
                try {
                    if (databaseManager.getWritableDatabase()
                            .delete("t_task", "app_id=? AND client_uid=? AND task_id=?", new String[]{this.appId, userId, staleTaskId}) > 0) {
                        DatabaseManager.notifyChanged();
                    }
                } catch (Exception e) {
                    StrategyLogger.logError(e);
                }
                DatabaseManager.getInstance().deleteTaskHistory(this.appId, userId, staleTaskId);
                try {
                    if (DatabaseManager.getInstance().getWritableDatabase()
                            .delete("t_task_trigger", "app_id=? AND client_uid=? AND task_id=?", new String[]{this.appId, userId, staleTaskId}) > 0) {
                        DatabaseManager.notifyChanged();
                    }
                } catch (Exception e) {
                    StrategyLogger.logError(e);
                }
            }
        }
        // Prunes every cached task that was not active in this pull, disabled ones included.
        Iterator it = this.tasksById.entrySet().iterator();
        while (it.hasNext()) {
            if (!updateTaskIds.contains((String) ((Map.Entry) it.next()).getKey())) {
                it.remove();
            }
        }
        // Replays buffered events against the refreshed task map; flushPendingEvents also sets
        // eventsReady, so later events skip the buffer.
        flushPendingEvents();
        // Each test task id is reported at most once while EventUtils.pendingEvents holds it, and
        // the debug event is tracked only when at least one new id remains; any exception while
        // building it is swallowed.
        if (!testTaskIds.isEmpty()) {
            try {
                JSONObject trackJson = new JSONObject();
                JSONObject businessJson = new JSONObject();
                businessJson.put("business_type", "1");
                businessJson.put("is_pull_success", true);
                JSONArray taskIdArray = new JSONArray();
                Iterator idIterator = testTaskIds.iterator();
                while (idIterator.hasNext()) {
                    String testTaskId = (String) idIterator.next();
                    if (!EventUtils.pendingEvents.contains(testTaskId)) {
                        EventUtils.pendingEvents.add(testTaskId);
                        taskIdArray.put(testTaskId);
                    }
                }
                if (taskIdArray.length() > 0) {
                    businessJson.put("ops_task_id_list", taskIdArray);
                    trackJson.put("#rcc_pull_result", businessJson);
                    EventUtils.track("te_ops_client_debug_test", trackJson, this.appId, 2);
                }
            } catch (Exception e) {
            }
        }
        // pushMode 3 tasks are fired with the channel test event and eventTime 0, which skips the
        // age check in triggerTask.
        Iterator testIterator = testTaskIds.iterator();
        while (testIterator.hasNext()) {
            Task testTask = (Task) this.tasksById.get((String) testIterator.next());
            if (testTask != null && testTask.pushMode == 3) {
                triggerTask(testTask, "ta_channel_test_event", EventUtils.buildEventProperties(this.appId), 0L);
            }
        }
    }

    /**
     * Evaluates one event against every cached task. It accepts only "track" events without a
     * #first_check_id, and only after tasksPulled has been set.
     */
    public final void handleTrackEvent(JSONObject eventData, long eventTime) {
        if (SystemConfigManager.getInstance().isStrategyStop(this.appId, "1.3.1") || eventData == null) {
            return;
        }
        if (this.tasksPulled && TextUtils.equals(eventData.optString("#type"), "track") && TextUtils.isEmpty(eventData.optString("#first_check_id"))) {
            // Before the first flush the event is stored with the current elapsedRealtime instead
            // of the eventTime argument; once 20 events are held, further ones are dropped.
            if (!this.eventsReady) {
                // Buffer a limited number of events until the tasks are loaded
                if (this.pendingEvents.size() < 20) {
                    this.pendingEvents.add(new Pair(SystemClock.elapsedRealtime(), eventData));
                    return;
                }
                return;
            }
            String eventName = eventData.optString("#event_name");
            // Events whose names match the first three entries of EventUtils.opsEventNames are not
            // evaluated by any task.
            for (int i = 0; i < 3; i++) {
                if (EventUtils.opsEventNames[i].equals(eventName)) {
                    return;
                }
            }
            // One RuleContext is built and shared by all tasks in the loop; triggerTask's audience
            // step removes and puts properties on it, so later tasks see those changes.
            RuleContext ruleContext = RuleUtils.toProperties(eventData);
            StrategyLogger.logInfo("Event received:" + eventName);
            Iterator it = this.tasksById.keySet().iterator();
            while (it.hasNext()) {
                Task task = (Task) this.tasksById.get((String) it.next());
                if (task != null) {
                    triggerTask(task, eventName, ruleContext, eventTime);
                }
            }
        }
    }

    /**
     * Sets eventsReady before replaying, so each replayed event is evaluated instead of being
     * buffered again. Each event is passed its arrival time, which triggerTask compares against
     * the task's eventTimeout.
     */
    public final void flushPendingEvents() {
        this.eventsReady = true;
        if (this.pendingEvents.isEmpty()) {
            return;
        }
        Iterator it = this.pendingEvents.iterator();
        while (it.hasNext()) {
            Pair pair = (Pair) it.next();
            handleTrackEvent((JSONObject) pair.second, (Long) pair.first);
        }
        this.pendingEvents.clear();
    }

    /**
     * Runs the task's checks in order, returning at the first that fails. Several failures report
     * a result code through EventUtils.trackOpsTrigger on task.identity; the others fail silently.
     * A pass through every check builds a result, notifies listeners, updates the frequency
     * counters and reports code 5 or 6.
     */
    public final void triggerTask(Task task, String eventName, RuleContext ruleContext, long eventTime) {
        // A pushMode 3 task that has already pushed is skipped before identity is reset, so its
        // last reported state is kept.
        if (this.pushedTaskIds.contains(task.taskId)) {
            return;
        }
        // identity is shared across calls, so its fields are reset here; result code -1 stays unless a
        // step below reports an outcome.
        TriggerInfo triggerInfo = task.identity;
        triggerInfo.pushId = null;
        triggerInfo.expGroupId = null;
        triggerInfo.triggerTime = null;
        triggerInfo.pushTime = null;
        triggerInfo.resultCode = -1;
        triggerInfo.taskType = task.pushMode;
        boolean accepted;
        // The channel test event is accepted by every task
        if (EventUtils.channelTestEvents[0].equals(eventName)) {
            accepted = true;
        } else {
            TriggerCheck triggerCheck = task.trigger;
            accepted = triggerCheck != null && triggerCheck.accepts(eventName);
            if (accepted) {
                StrategyLogger.logInfo("Task (" + task.taskId + ") contains target event");
            }
        }
        if (!accepted) {
            return;
        }
        // Buffered events older than the task's timeout are ignored
        if (eventTime != 0L && SystemClock.elapsedRealtime() - eventTime > task.eventTimeout) {
            return;
        }
        boolean inPeriod;
        // pushMode 3 skips both the period check and the trigger rule; any other mode needs a
        // non-null period that reports itself valid.
        if (task.pushMode == 3) {
            inPeriod = true;
        } else {
            Period period = task.periodSpan;
            inPeriod = period != null && period.isValid();
            if (!inPeriod) {
                StrategyLogger.logInfo("Task (" + task.taskId + ") is not in the validity period");
            }
        }
        if (!inPeriod) {
            return;
        }
        boolean matched = false;
        if (task.pushMode == 3) {
            matched = true;
        } else {
            TriggerCheck triggerCheck = task.trigger;
            if (triggerCheck != null) {
                matched = triggerCheck.check(ruleContext);
            }
        }
        if (matched) {
            // The trigger time is stamped only on a match and is later formatted into
            // ops_trigger_time in the receipt.
            task.identity.triggerTime = new Date(EventUtils.currentTime());
        }
        if (!matched) {
            return;
        }
        AudienceCondition audienceCondition = task.audienceFilter;
        boolean audiencePassed;
        // A task without an audience filter fails here silently and never reaches the experiment
        // step.
        if (audienceCondition == null) {
            audiencePassed = false;
        } else {
            // A disabled audience reports code 101 through the identity of the task that the
            // condition refers to, then fails.
            if (!audienceCondition.enabled) {
                audienceCondition.task.identity.resultCode = 101;
                EventUtils.trackOpsTrigger(audienceCondition.task.identity);
                audiencePassed = false;
            } else {
                // Replace event properties by client params where available
                for (Object filter : audienceCondition.filters) {
                    String filterKey = (String) filter;
                    Object clientValue = TDRemoteConfig.getClientParamValueForKey(filterKey);
                    RuleProperty ruleProperty;
                    if (!filterKey.startsWith("#") && (ruleProperty = ruleContext.findProperty(filterKey)) != null) {
                        ruleContext.properties.remove(ruleProperty);
                    }
                    if (clientValue != null) {
                        ruleContext.put(filterKey, clientValue);
                    }
                }
                boolean ruleMatched;
                // An audience with no rule matches every context.
                if (audienceCondition.rule != null) {
                    StrategyLogger.logInfo("TargetAudience------start trigger rules------");
                    ruleMatched = audienceCondition.rule.evaluate(ruleContext);
                    StrategyLogger.logInfo("TargetAudience------end trigger rules------result is " + ruleMatched);
                } else {
                    ruleMatched = true;
                }
                if (!ruleMatched) {
                    audienceCondition.task.identity.resultCode = 102;
                    EventUtils.trackOpsTrigger(audienceCondition.task.identity);
                    audiencePassed = false;
                } else {
                    // An empty push id blocks the push and reports result code 13.
                    audienceCondition.resolvedValue = audienceCondition.resolvePushId(ruleContext);
                    StrategyLogger.logInfo("Push ID :" + audienceCondition.resolvedValue);
                    if (TextUtils.isEmpty(audienceCondition.resolvedValue)) {
                        audienceCondition.task.identity.resultCode = 13;
                        EventUtils.trackOpsTrigger(audienceCondition.task.identity);
                        audiencePassed = false;
                    } else {
                        audiencePassed = true;
                    }
                }
            }
            if (audiencePassed) {
                // identity.pushId is filled from a further resolvePushId call that takes a null
                // context, not from resolvedValue.
                task.identity.pushId = task.audienceFilter == null ? "" : task.audienceFilter.resolvePushId(null);
            }
        }
        if (!audiencePassed) {
            return;
        }
        boolean expPassed;
        Experiment experimentConfig = task.experimentFilter;
        // The experiment group id is kept in expGroupId. The checks below apply only to an
        // enabled experiment whose release push has not started; otherwise the step passes.
        if (experimentConfig != null) {
            String groupId = experimentConfig.groupId;
            task.identity.expGroupId = groupId;
            if (experimentConfig.enabled && !experimentConfig.finished) {
                // An empty group id without an existing entity id reports result code 12 and fails.
                boolean missingGroup = TextUtils.isEmpty(groupId) && !experimentConfig.allowEmptyGroup;
                if (missingGroup) {
                    task.identity.resultCode = 12;
                    EventUtils.trackOpsTrigger(task.identity);
                }
                if (!missingGroup) {
                    long now = EventUtils.currentTime();
                    int cycleType = experimentConfig.cycleType;
                    // Type 1 passes only inside the inclusive window and fails silently. Type 2
                    // reports result code 10 only after the end time, and any other type fails.
                    if (cycleType == 1) {
                        // Example: with startTime 100 and endTime 200, now = 200 passes and now =
                        // 201 fails without a report.
                        expPassed = now >= experimentConfig.startTime && now <= experimentConfig.endTime;
                    } else if (cycleType == 2) {
                        if (now < experimentConfig.startTime) {
                            StrategyLogger.logInfo("Exp type: " + experimentConfig.cycleType + " is less than start time");
                            expPassed = false;
                        } else if (now > experimentConfig.endTime) {
                            task.identity.resultCode = 10;
                            EventUtils.trackOpsTrigger(task.identity);
                            expPassed = false;
                        } else {
                            expPassed = true;
                        }
                    } else {
                        expPassed = false;
                    }
                } else {
                    expPassed = false;
                }
            } else {
                expPassed = true;
            }
        } else {
            expPassed = true;
        }
        if (!expPassed) {
            return;
        }
        boolean skipped;
        // The skip checks run in a fixed order: frequencyControl (result code 2), sampled (8),
        // frequencyCounter (3), then a non-push experiment (9). Only the first check that matches
        // is reported.
        FrequencyLimit frequencyLimit = task.frequencyControl;
        // This same limit is recorded after a successful push, so the check and the record update
        // one counter.
        if (frequencyLimit != null && frequencyLimit.isExceeded()) {
            task.identity.resultCode = 2;
            EventUtils.trackOpsTrigger(task.identity);
            skipped = true;
        } else {
            if (experimentConfig != null && experimentConfig.enabled && !experimentConfig.finished && experimentConfig.sampled) {
                task.identity.resultCode = 8;
                EventUtils.trackOpsTrigger(task.identity);
                StrategyLogger.logInfo("Task (" + task.taskId + ") is sampling and elimination");
                skipped = true;
            } else {
                FrequencyLimit touchLimit = task.frequencyCounter;
                if (touchLimit != null && touchLimit.isExceeded()) {
                    task.identity.resultCode = 3;
                    EventUtils.trackOpsTrigger(task.identity);
                    skipped = true;
                } else {
                    if (experimentConfig != null && experimentConfig.enabled && !experimentConfig.finished && !experimentConfig.pushEnabled) {
                        task.identity.resultCode = 9;
                        EventUtils.trackOpsTrigger(task.identity);
                        StrategyLogger.logInfo("Task (" + task.taskId + ") is skip push");
                        skipped = true;
                    } else {
                        skipped = false;
                    }
                }
            }
        }
        if (skipped) {
            return;
        }
        // A task without a result collector yields no result, so nothing is pushed, no counter
        // changes and no final code is reported.
        StrategyResultParser strategyResultParser = task.resultCollector;
        TDStrategyResult strategyResult;
        if (strategyResultParser != null) {
            strategyResult = new TDStrategyResult(strategyResultParser.task.appId, strategyResultParser.task.taskId, strategyResultParser.task.channelMsgType);
            JSONObject content = new JSONObject();
            JSONObject contentTemplate = strategyResultParser.contentTemplate;
            if (contentTemplate != null) {
                try {
                    // Copies the content template key by key. String values are rendered twice
                    // against the context, objects are rendered, array elements are rendered one
                    // by one as objects, and other values are copied as they are. Rendered nulls
                    // are left out. An exception ends the loop silently, keeping only the keys
                    // already copied.
                    Iterator keys = contentTemplate.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        Object value = strategyResultParser.contentTemplate.opt(key);
                        if (value instanceof String) {
                            String rendered = StrategyResultParser.renderValue(StrategyResultParser.renderTemplate((String) value, ruleContext), ruleContext);
                            if (rendered != null) {
                                content.put(key, rendered);
                            }
                            continue;
                        }
                        if (value instanceof JSONObject) {
                            JSONObject renderedObject = StrategyResultParser.renderObject((JSONObject) value, ruleContext);
                            if (renderedObject != null) {
                                content.put(key, renderedObject);
                            }
                            continue;
                        }
                        if (value instanceof JSONArray) {
                            JSONArray renderedArray = new JSONArray();
                            JSONArray sourceArray = (JSONArray) value;
                            for (int i = 0; i < sourceArray.length(); i++) {
                                JSONObject renderedObject = StrategyResultParser.renderObject(sourceArray.getJSONObject(i), ruleContext);
                                if (renderedObject != null) {
                                    renderedArray.put(renderedObject);
                                }
                            }
                            content.put(key, renderedArray);
                            continue;
                        }
                        content.put(key, value);
                    }
                } catch (Exception e) {
                }
            }
            strategyResult.content = content;
            AudienceCondition resultAudience = strategyResultParser.task.audienceFilter;
            // The result's pushId comes from the collector task's audience filter called with a
            // null context, and is empty when that task has no filter.
            strategyResult.pushId = resultAudience == null ? "" : resultAudience.resolvePushId(null);
            JSONObject userParams = new JSONObject();
            // Builds userParams from the collector's param configs. An explicit value is used
            // unless it is null or the text "null" in any case. Otherwise the value is resolved
            // from columnName, and defaultValue is used when nothing resolves. Any exception stops
            // the loop, leaving the params gathered so far.
            if (strategyResultParser.userParamConfigs != null) {
                int i = 0;
                while (true) {
                    try {
                        if (i >= strategyResultParser.userParamConfigs.length()) {
                            break;
                        }
                        JSONObject paramConfig = strategyResultParser.userParamConfigs.optJSONObject(i);
                        if (paramConfig != null) {
                            String key = paramConfig.optString("key");
                            Object value = paramConfig.opt("value");
                            if (value != null && !value.toString().equalsIgnoreCase("null")) {
                                userParams.put(key, value);
                            } else {
                                // Fall back to the mapped column value, then to the default value
                                Object fallback = paramConfig.optString("defaultValue");
                                String columnName = paramConfig.optString("columnName");
                                if (columnName != null) {
                                    // Only the part after the first colon is used. Example:
                                    // "user:#level" gives "#level", which is looked up in the
                                    // event context first; a missing or empty value there, or a
                                    // name without "#", falls back to the client parameter.
                                    String[] parts = columnName.split(":");
                                    Object resolved;
                                    if (parts != null && parts.length >= 2) {
                                        String name = parts[1];
                                        resolved = null;
                                        if (name.startsWith("#")) {
                                            resolved = ruleContext.getValue(name);
                                        }
                                        if (resolved == null || resolved.toString().length() == 0) {
                                            resolved = TDRemoteConfig.getClientParamValueForKey(name);
                                        }
                                    } else {
                                        resolved = null;
                                    }
                                    if (resolved != null) {
                                        fallback = resolved;
                                    }
                                }
                                userParams.put(key, fallback);
                            }
                        }
                    } catch (Exception e) {
                        break;
                    }
                    i++;
                }
            }
            strategyResult.userParams = userParams;
            // Receipt fields go into receiptProperties, and #ops_receipt_properties is attached to
            // opsProperties last, so a JSONException on any earlier put leaves opsProperties
            // empty.
            JSONObject opsProperties = new JSONObject();
            JSONObject receiptProperties = new JSONObject();
            try {
                receiptProperties.put("ops_project_id", strategyResultParser.task.projectId);
                receiptProperties.put("ops_task_id", strategyResultParser.task.taskId);
                receiptProperties.put("ops_exp_group_id", strategyResultParser.task.identity.expGroupId);
                Task receiptTask = strategyResultParser.task;
                Date triggerDate = receiptTask.identity.triggerTime;
                IAnalyticsProvider provider = EventUtils.getAnalyticsProvider();
                TimeZone timeZone;
                if (provider != null) {
                    // The trigger time is formatted in the zone given by the analytics provider's
                    // #zone_offset, read as a Double, and in the device default zone when there is
                    // no provider or no offset.
                    Object zoneOffset = provider.getAnalyticsProperties(receiptTask.appId).get("#zone_offset");
                    if (zoneOffset != null) {
                        timeZone = TimeUtil.getTimeZone((Double) zoneOffset);
                    } else {
                        timeZone = TimeZone.getDefault();
                    }
                } else {
                    timeZone = TimeZone.getDefault();
                }
                receiptProperties.put("ops_trigger_time", TimeUtil.formatDate(triggerDate, "yyyy-MM-dd HH:mm:ss.SSS", timeZone));
                // A fresh random UUID identifies each push, so two pushes of the same task carry
                // different detail ids.
                receiptProperties.put("ops_task_exec_detail_id", UUID.randomUUID().toString());
                opsProperties.put("#ops_receipt_properties", receiptProperties);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            strategyResult.opsProperties = opsProperties;
        } else {
            strategyResult = null;
        }
        if (strategyResult != null) {
            StrategyLogger.logInfo("Task (" + task.taskId + ") will be pushed soon");
            // Listeners are read under the registry's lock, and each notification is posted to the
            // registry's handler, so delivery happens later on that handler's thread.
            TriggerListenerRegistry registry = TriggerListenerRegistry.getInstance();
            synchronized (registry) {
                for (Object item : registry.listeners) {
                    TDStrategyResultListener listener = (TDStrategyResultListener) item;
                    if (listener != null) {
                        registry.handler.post(new ResultNotifier(listener, strategyResult));
                    }
                }
            }
            // Only pushMode 3 tasks are marked as pushed; other modes can push again on later
            // events within their frequency limits.
            if (task.pushMode == 3) {
                this.pushedTaskIds.add(task.taskId);
            }
            task.identity.pushTime = new Date(EventUtils.currentTime());
            // Counters are updated after the notifications are posted, and only for limits the
            // task actually has.
            if (frequencyLimit != null) {
                frequencyLimit.record();
            }
            ChannelTouchLimit channelTouchLimit = task.frequencyCounter;
            if (channelTouchLimit != null) {
                channelTouchLimit.recordTouch();
            }
            // Result code 6 is reported when at least one listener is registered at this point, and 5
            // otherwise.
            if (TriggerListenerRegistry.getInstance().listeners.isEmpty()) {
                task.identity.resultCode = 5;
            } else {
                task.identity.resultCode = 6;
            }
            // Reports the final push outcome with the pushTime, trigger time and group id set
            // above.
            EventUtils.trackOpsTrigger(task.identity);
        }
    }
}
