package cn.thinkingdata.strategy.core.task;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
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
import cn.thinkingdata.strategy.core.exp.ExperimentConfig;
import cn.thinkingdata.strategy.core.frequency.ChannelTouchLimit;
import cn.thinkingdata.strategy.core.frequency.FrequencyLimit;
import cn.thinkingdata.strategy.core.period.Period;
import cn.thinkingdata.strategy.core.result.ResultNotifier;
import cn.thinkingdata.strategy.core.result.StrategyResultParser;
import cn.thinkingdata.strategy.core.result.TDStrategyResult;
import cn.thinkingdata.strategy.core.result.TDStrategyResultListener;
import cn.thinkingdata.strategy.core.result.TriggerListenerRegistry;
import cn.thinkingdata.strategy.core.trigger.TriggerCheck;
import cn.thinkingdata.strategy.core.trigger.entity.TriggerEvent;
import cn.thinkingdata.strategy.core.trigger.timer.TriggerTimer;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.rules.api.RuleProperty;
import cn.thinkingdata.strategy.storage.db.DatabaseManager;
import cn.thinkingdata.strategy.storage.db.DbRecord;
import cn.thinkingdata.strategy.utils.DebugLog;
import cn.thinkingdata.strategy.utils.EventUtils;
import cn.thinkingdata.strategy.utils.PreferenceHelper;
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
 * Per-app manager for strategy tasks. It keeps the active tasks in memory, buffers track events
 * until tasks are loaded, and runs each task's trigger pipeline, which ends in a push result for
 * the registered listeners.
 */
public final class StrategyTaskManager {
    public final String appId;
    public final HashMap<String, Task> tasksById;
    public final ArrayList<String> pushedTaskIds;
    public final ArrayList<Pair> pendingEvents;
    public boolean tasksPulled = false;
    public boolean eventsReady = false;
    public static long lastPushTime = 0L;
    public static long lastSyncTime;

    public static final HashMap<String, StrategyTaskManager> instances = new HashMap<>();

    public StrategyTaskManager(String str) {
        this.appId = str;
        this.pushedTaskIds = new ArrayList<>();
        this.pendingEvents = new ArrayList<>();
        // changeListener is a static field, so the most recently constructed manager replaces the
        // listener of any earlier one.
        DatabaseManager.changeListener = new TaskChangeListener(this);
        this.tasksById = new HashMap<>();
    }

    /**
     * The first lookup skips the lock; the second lookup under the class lock means callers racing
     * for the same appId store only one instance.
     */
    public static StrategyTaskManager getInstance(String str) {
        HashMap hashMap = instances;
        StrategyTaskManager strategyTaskManager = (StrategyTaskManager) hashMap.get(str);
        if (strategyTaskManager == null) {
            synchronized (StrategyTaskManager.class) {
                strategyTaskManager = (StrategyTaskManager) hashMap.get(str);
                if (strategyTaskManager == null) {
                    strategyTaskManager = new StrategyTaskManager(str);
                    hashMap.put(str, strategyTaskManager);
                }
            }
        }
        return strategyTaskManager;
    }

    /**
     * Only the "td_strategy" key is handled. Clearing tasksPulled makes handleTrackEvent ignore
     * events until the next pull, and the stored flag for this app and user is set to false.
     */
    public final void clearTasks(String str, String str2) {
        if (SystemConfigManager.getInstance().isStrategyStop(this.appId, "1.3.1")) {
            return;
        }
        if (TextUtils.equals(str, "td_strategy")) {
            this.tasksById.clear();
            this.tasksPulled = false;
            PreferenceHelper.getInstance().putFlag(this.appId + str2, false);
        }
    }

    /**
     * Syncs the delivered strategy list with the t_task table and the in-memory map, replays
     * buffered events, reports debug-mode task ids, and fires test pushes for mode-3 tasks.
     */
    public final void pullTasks(String str, String str2) {
        if (SystemConfigManager.getInstance().isStrategyStop(this.appId, "1.3.1") || !TextUtils.equals(str, "td_strategy")) {
            return;
        }
        if (TriggerTimer.instance == null) {
            TriggerTimer.instance = new TriggerTimer();
        }
        TriggerTimer triggerTimer = TriggerTimer.instance;
        String str3 = this.appId;
        Message messageObtain = Message.obtain();
        messageObtain.what = 101;
        HashMap map = new HashMap();
        map.put("appId", str3);
        map.put("userId", str2);
        messageObtain.obj = map;
        ((Handler) triggerTimer.handler).sendMessage(messageObtain);
        // tasksPulled is set before loading, so events that arrive earlier are not buffered;
        // before the first flush they are buffered, not evaluated.
        this.tasksPulled = true;
        PreferenceHelper.getInstance().putFlag(this.appId + str2, true);
        JSONArray jSONArray = TDRemoteConfig.getData(this.appId, str).get("td_strategy_info").arrayValue();
        // A missing strategy array counts as empty, so the cleanup loop below deletes every stored
        // task for this app and user, and the in-memory map is emptied.
        if (jSONArray == null) {
            jSONArray = new JSONArray();
        }
        HashMap mapA = DatabaseManager.getInstance().queryTasks(this.appId, str2);
        ArrayList arrayList = new ArrayList();
        ArrayList arrayList2 = new ArrayList();
        ArrayList arrayList3 = new ArrayList();
        for (int i = 0; i < jSONArray.length(); i++) {
            JSONObject jSONObjectOptJSONObject = jSONArray.optJSONObject(i);
            if (jSONObjectOptJSONObject != null) {
                String strOptString = jSONObjectOptJSONObject.optString("taskId");
                long jOptLong = jSONObjectOptJSONObject.optLong("currentVersion");
                int iOptInt = jSONObjectOptJSONObject.optInt("status");
                DbRecord dbRecord = new DbRecord();
                dbRecord.appId = this.appId;
                dbRecord.clientUid = str2;
                dbRecord.taskId = strOptString;
                dbRecord.taskVersion = jOptLong;
                // A status other than 1 blanks the stored raw data but keeps the row; listing the
                // id here stops the cleanup loop from deleting it. The task is not added to memory
                // and is removed from the map further down.
                if (iOptInt != 1) {
                    arrayList2.add(strOptString);
                    dbRecord.rawData = "";
                    DatabaseManager.getInstance().updateTask(dbRecord);
                } else {
                    dbRecord.rawData = jSONObjectOptJSONObject.toString();
                    DbRecord dbRecord2 = (DbRecord) mapA.get(strOptString);
                    if (dbRecord2 == null) {
                        DatabaseManager databaseManager = DatabaseManager.getInstance();
                        try {
                            SQLiteDatabase writableDatabase = databaseManager.getWritableDatabase();
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("app_id", dbRecord.appId);
                            contentValues.put("client_uid", dbRecord.clientUid);
                            contentValues.put("task_id", dbRecord.taskId);
                            contentValues.put("raw_data", ZipUtils.gzip(dbRecord.rawData));
                            contentValues.put("task_version", Long.valueOf(dbRecord.taskVersion));
                            // notifyChanged fires only when the insert returned a row id, and a
                            // failure is logged without stopping the loop.
                            if (writableDatabase.insert("t_task", null, contentValues) > 0L) {
                                DatabaseManager.notifyChanged();
                            }
                        } catch (Exception e) {
                            DebugLog.error(e);
                        }
                    } else if (jOptLong >= dbRecord2.taskVersion) {
                        DatabaseManager.getInstance().updateTask(dbRecord);
                        if (jOptLong > dbRecord2.taskVersion) {
                            DatabaseManager.getInstance().deleteTaskHistory(this.appId, str2, strOptString);
                        }
                    }
                    arrayList.add(strOptString);
                    Task task = (Task) this.tasksById.get(strOptString);
                    // The in-memory task is rebuilt when it is absent or the remote version is not
                    // older, so an older remote entry keeps the existing object and its state.
                    if (task == null || jOptLong >= task.currentVersion) {
                        task = new Task(this.appId, str2, jSONObjectOptJSONObject);
                        this.tasksById.put(strOptString, task);
                    }
                    int i2 = task.pushMode;
                    if (i2 == 2 || i2 == 3) {
                        arrayList3.add(strOptString);
                    }
                }
            }
        }
        // Drop stored tasks that are no longer delivered by the remote config
        for (String str4 : (Set<String>) mapA.keySet()) {
            // Ids in neither list are removed from t_task, from the task history and from
            // t_task_trigger. Each delete has its own try so one failure does not skip the others.
            if (!arrayList.contains(str4) && !arrayList2.contains(str4)) {
                DatabaseManager databaseManager = DatabaseManager.getInstance();
                try {
                    if (databaseManager.getWritableDatabase()
                            .delete("t_task", "app_id=? AND client_uid=? AND task_id=?", new String[]{this.appId, str2, str4}) > 0) {
                        DatabaseManager.notifyChanged();
                    }
                } catch (Exception e) {
                    DebugLog.error(e);
                }
                DatabaseManager.getInstance().deleteTaskHistory(this.appId, str2, str4);
                DatabaseManager databaseManager2 = DatabaseManager.getInstance();
                try {
                    if (databaseManager2.getWritableDatabase()
                            .delete("t_task_trigger", "app_id=? AND client_uid=? AND task_id=?", new String[]{this.appId, str2, str4}) > 0) {
                        DatabaseManager.notifyChanged();
                    }
                } catch (Exception e) {
                    DebugLog.error(e);
                }
            }
        }
        Iterator it = this.tasksById.entrySet().iterator();
        while (it.hasNext()) {
            if (!arrayList.contains((String) ((Map.Entry) it.next()).getKey())) {
                it.remove();
            }
        }
        // Flushing happens after the map is rebuilt, so buffered events are matched against the
        // current tasks.
        flushPendingEvents();
        String str5 = this.appId;
        String[] strArr = EventUtils.opsEventNames;
        if (!arrayList3.isEmpty()) {
            try {
                JSONObject jSONObject = new JSONObject();
                JSONObject jSONObject2 = new JSONObject();
                jSONObject2.put("business_type", "1");
                jSONObject2.put("is_pull_success", true);
                JSONArray jSONArray2 = new JSONArray();
                Iterator it2 = arrayList3.iterator();
                while (it2.hasNext()) {
                    String str6 = (String) it2.next();
                    // Ids already in the static EventUtils.pendingEvents list are not reported
                    // again, and no event is sent when every id was already there.
                    ArrayList arrayList4 = EventUtils.pendingEvents;
                    if (!arrayList4.contains(str6)) {
                        arrayList4.add(str6);
                        jSONArray2.put(str6);
                    }
                }
                if (jSONArray2.length() > 0) {
                    jSONObject2.put("ops_task_id_list", jSONArray2);
                    jSONObject.put("#rcc_pull_result", jSONObject2);
                    EventUtils.track("te_ops_client_debug_test", jSONObject, str5, 2);
                }
            } catch (Exception e) {
            }
        }
        // Mode-3 tasks are triggered at once with the channel test event and timestamp 0, which
        // skips the age check.
        Iterator it3 = arrayList3.iterator();
        while (it3.hasNext()) {
            Task task2 = (Task) this.tasksById.get((String) it3.next());
            if (task2 != null && task2.pushMode == 3) {
                triggerTask(task2, "ta_channel_test_event", EventUtils.buildEventProperties(this.appId), 0L);
            }
        }
    }

    public final void handleTrackEvent(JSONObject jSONObject, long j) {
        if (SystemConfigManager.getInstance().isStrategyStop(this.appId, "1.3.1") || jSONObject == null) {
            return;
        }
        // Only "track" events without "#first_check_id" are handled, and only once tasks have been
        // pulled.
        if (this.tasksPulled && TextUtils.equals(jSONObject.optString("#type"), "track") && TextUtils.isEmpty(jSONObject.optString("#first_check_id"))) {
            if (!this.eventsReady) {
                // Buffer a limited number of events until the tasks are loaded
                if (this.pendingEvents.size() < 20) {
                    this.pendingEvents.add(new Pair(Long.valueOf(SystemClock.elapsedRealtime()), jSONObject));
                    return;
                }
                return;
            }
            String strOptString2 = jSONObject.optString("#event_name");
            // Only the first three entries of opsEventNames are compared; events with those names
            // never trigger tasks.
            String[] strArr = EventUtils.opsEventNames;
            int i = 3;
            for (int i2 = 0; i2 < i; i2++) {
                if (strArr[i2].equals(strOptString2)) {
                    return;
                }
            }
            // This one RuleContext is passed to every task in turn, and the audience step in
            // triggerTask removes and replaces properties in it, so later tasks in the loop see
            // the properties as changed by earlier ones.
            RuleContext ruleContextProperties = RuleUtils.toProperties(jSONObject);
            DebugLog.info("Event received:" + strOptString2);
            Iterator it = this.tasksById.keySet().iterator();
            while (it.hasNext()) {
                Task task = (Task) this.tasksById.get((String) it.next());
                if (task != null) {
                    triggerTask(task, strOptString2, ruleContextProperties, j);
                }
            }
        }
    }

    public final void flushPendingEvents() {
        // eventsReady is set before replaying so the nested handleTrackEvent calls process each
        // event instead of adding it back to the list being iterated. Each event keeps its
        // original timestamp so triggerTask can drop stale ones.
        this.eventsReady = true;
        if (this.pendingEvents.isEmpty()) {
            return;
        }
        Iterator it = this.pendingEvents.iterator();
        while (it.hasNext()) {
            Pair pair = (Pair) it.next();
            handleTrackEvent((JSONObject) pair.second, ((Long) pair.first).longValue());
        }
        this.pendingEvents.clear();
    }

    public final void triggerTask(Task task, String str, RuleContext ruleContext, long j) {
        // A mode-3 task pushes at most once per manager, because its id is recorded after a
        // successful push.
        if (this.pushedTaskIds.contains(task.taskId)) {
            return;
        }
        // identity is shared across calls, so its fields are reset here; count -1 stays unless a
        // step below reports an outcome.
        TriggerEvent triggerEvent = task.identity;
        triggerEvent.taskId = null;
        triggerEvent.triggerTime = null;
        triggerEvent.startTime = null;
        triggerEvent.endTime = null;
        triggerEvent.count = -1;
        triggerEvent.sentCount = task.pushMode;
        boolean zAccepts;
        // The channel test event is accepted by every task
        if (EventUtils.channelTestEvents[0].equals(str)) {
            zAccepts = true;
        } else {
            TriggerCheck triggerCheck = task.trigger;
            zAccepts = triggerCheck != null && triggerCheck.accepts(str);
            if (zAccepts) {
                DebugLog.info("Task (" + task.taskId + ") contains target event");
            }
        }
        if (!zAccepts) {
            return;
        }
        // Buffered events older than the task's timeout are ignored
        if (j != 0L && SystemClock.elapsedRealtime() - j > task.eventTimeout) {
            return;
        }
        boolean inPeriod;
        // Mode 3 bypasses both the validity period and the trigger rule.
        if (task.pushMode == 3) {
            inPeriod = true;
        } else {
            Period period = task.periodSpan;
            inPeriod = period != null && period.isValid();
            if (!inPeriod) {
                DebugLog.info("Task (" + task.taskId + ") is not in the validity period");
            }
        }
        if (!inPeriod) {
            return;
        }
        boolean z2 = false;
        if (task.pushMode == 3) {
            z2 = true;
        } else {
            TriggerCheck triggerCheck2 = task.trigger;
            if (triggerCheck2 != null) {
                z2 = triggerCheck2.check(ruleContext);
            }
        }
        if (z2) {
            // startTime is stamped once the rule passes and is later formatted as
            // ops_trigger_time.
            task.identity.startTime = new Date(EventUtils.currentTime());
        }
        if (!z2) {
            return;
        }
        AudienceCondition audienceCondition = task.audienceFilter;
        boolean audiencePassed;
        // A task without an audience filter never pushes and reports nothing.
        if (audienceCondition == null) {
            audiencePassed = false;
        } else {
            if (!audienceCondition.enabled) {
                TriggerEvent triggerEvent3 = audienceCondition.task.identity;
                triggerEvent3.count = 101;
                EventUtils.trackOpsTrigger(triggerEvent3);
                audiencePassed = false;
            } else {
                // Replace event properties by client params where available
                for (Object filter : audienceCondition.filters) {
                    String str4 = (String) filter;
                    Object clientParamValueForKey = TDRemoteConfig.getClientParamValueForKey(str4);
                    RuleProperty ruleProperty;
                    if (!str4.startsWith("#") && (ruleProperty = ruleContext.findProperty(str4)) != null) {
                        ruleContext.properties.remove(ruleProperty);
                    }
                    if (clientParamValueForKey != null) {
                        ruleContext.put(str4, clientParamValueForKey);
                    }
                }
                boolean zEvaluate;
                if (audienceCondition.rule != null) {
                    DebugLog.info("TargetAudience------start trigger rules------");
                    zEvaluate = audienceCondition.rule.evaluate(ruleContext);
                    DebugLog.info("TargetAudience------end trigger rules------result is " + zEvaluate);
                } else {
                    zEvaluate = true;
                }
                if (!zEvaluate) {
                    TriggerEvent triggerEvent6 = audienceCondition.task.identity;
                    triggerEvent6.count = 102;
                    EventUtils.trackOpsTrigger(triggerEvent6);
                    audiencePassed = false;
                } else {
                    // An empty push id blocks the push and reports count 13.
                    audienceCondition.resolvedValue = audienceCondition.resolvePushId(ruleContext);
                    DebugLog.info("Push ID :" + audienceCondition.resolvedValue);
                    if (TextUtils.isEmpty(audienceCondition.resolvedValue)) {
                        TriggerEvent triggerEvent4 = audienceCondition.task.identity;
                        triggerEvent4.count = 13;
                        EventUtils.trackOpsTrigger(triggerEvent4);
                        audiencePassed = false;
                    } else {
                        audiencePassed = true;
                    }
                }
            }
            if (audiencePassed) {
                TriggerEvent triggerEvent5 = task.identity;
                AudienceCondition audienceCondition2 = task.audienceFilter;
                triggerEvent5.taskId = audienceCondition2 == null ? "" : audienceCondition2.resolvePushId(null);
            }
        }
        if (!audiencePassed) {
            return;
        }
        boolean expPassed;
        ExperimentConfig experimentConfig = task.experimentFilter;
        // The experiment group id is kept in triggerTime. The checks below apply only to an
        // enabled experiment whose release push has not started; otherwise the step passes.
        if (experimentConfig != null) {
            TriggerEvent triggerEvent7 = task.identity;
            String groupId = experimentConfig.groupId;
            triggerEvent7.triggerTime = groupId;
            if (experimentConfig.enabled && !experimentConfig.releasePushStarted) {
                // An empty group id without an existing entity id reports count 12 and fails.
                boolean missingGroup = TextUtils.isEmpty(groupId) && !experimentConfig.entityIdExist;
                if (missingGroup) {
                    triggerEvent7.count = 12;
                    EventUtils.trackOpsTrigger(triggerEvent7);
                }
                if (!missingGroup) {
                    long now = EventUtils.currentTime();
                    int expType = experimentConfig.expType;
                    // Type 1 passes only inside the inclusive window and fails silently. Type 2
                    // reports count 10 only after the end time, and any other type fails.
                    if (expType == 1) {
                        expPassed = now >= experimentConfig.startTime && now <= experimentConfig.endTime;
                    } else if (expType == 2) {
                        if (now < experimentConfig.startTime) {
                            DebugLog.info("Exp type: " + experimentConfig.expType + " is less than start time");
                            expPassed = false;
                        } else if (now > experimentConfig.endTime) {
                            triggerEvent7.count = 10;
                            EventUtils.trackOpsTrigger(triggerEvent7);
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
        // The skip checks run in a fixed order: frequencyControl (count 2), sampleOut (8),
        // frequencyCounter (3), then a non-push experiment (9). Only the first check that matches
        // is reported.
        FrequencyLimit frequencyLimit = task.frequencyControl;
        if (frequencyLimit != null && frequencyLimit.isExceeded()) {
            TriggerEvent triggerEvent8 = task.identity;
            triggerEvent8.count = 2;
            EventUtils.trackOpsTrigger(triggerEvent8);
            skipped = true;
        } else {
            ExperimentConfig experimentConfig2 = task.experimentFilter;
            if (experimentConfig2 != null && experimentConfig2.enabled && !experimentConfig2.releasePushStarted && experimentConfig2.sampleOut) {
                TriggerEvent triggerEvent9 = task.identity;
                triggerEvent9.count = 8;
                EventUtils.trackOpsTrigger(triggerEvent9);
                DebugLog.info("Task (" + task.taskId + ") is sampling and elimination");
                skipped = true;
            } else {
                FrequencyLimit frequencyLimit2 = task.frequencyCounter;
                if (frequencyLimit2 != null && frequencyLimit2.isExceeded()) {
                    TriggerEvent triggerEvent10 = task.identity;
                    triggerEvent10.count = 3;
                    EventUtils.trackOpsTrigger(triggerEvent10);
                    skipped = true;
                } else {
                    ExperimentConfig experimentConfig3 = task.experimentFilter;
                    if (experimentConfig3 != null && experimentConfig3.enabled && !experimentConfig3.releasePushStarted && !experimentConfig3.isPush) {
                        TriggerEvent triggerEvent11 = task.identity;
                        triggerEvent11.count = 9;
                        EventUtils.trackOpsTrigger(triggerEvent11);
                        DebugLog.info("Task (" + task.taskId + ") is skip push");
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
        StrategyResultParser strategyResultParser = task.resultCollector;
        TDStrategyResult strategyResult;
        // Without a result collector nothing is pushed and no outcome is reported.
        if (strategyResultParser != null) {
            Task resultTask = strategyResultParser.task;
            strategyResult = new TDStrategyResult(resultTask.appId, resultTask.taskId, resultTask.channelMsgType);
            JSONObject content = new JSONObject();
            JSONObject contentTemplate = strategyResultParser.contentTemplate;
            if (contentTemplate != null) {
                try {
                    // String values are run through renderTemplate and then renderValue, and null
                    // results are left out. Array elements must be JSON objects; any exception
                    // ends rendering but keeps the keys already put into content.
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
                            for (int i5 = 0; i5 < sourceArray.length(); i5++) {
                                JSONObject renderedObject = StrategyResultParser.renderObject(sourceArray.getJSONObject(i5), ruleContext);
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
            strategyResult.pushId = resultAudience == null ? "" : resultAudience.resolvePushId(null);
            JSONObject userParams = new JSONObject();
            if (strategyResultParser.userParamConfigs != null) {
                int i5 = 0;
                while (true) {
                    try {
                        if (i5 >= strategyResultParser.userParamConfigs.length()) {
                            break;
                        }
                        JSONObject paramConfig = strategyResultParser.userParamConfigs.optJSONObject(i5);
                        if (paramConfig != null) {
                            String key = paramConfig.optString("key");
                            Object value = paramConfig.opt("value");
                            // A value that is null or the text "null" in any case falls back to a
                            // lookup. For columnName "x:#level" the context value "#level" is
                            // tried first, then the client param of that name. For "x:vip" only
                            // the client param "vip" is tried. Without either, defaultValue is
                            // used, which is "" when absent.
                            if (value != null && !value.toString().equalsIgnoreCase("null")) {
                                userParams.put(key, value);
                            } else {
                                // Fall back to the mapped column value, then to the default value
                                Object fallback = paramConfig.optString("defaultValue");
                                String columnName = paramConfig.optString("columnName");
                                if (columnName != null) {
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
                        // Any exception stops the loop, and the parameters already added are kept.
                        break;
                    }
                    i5++;
                }
            }
            strategyResult.userParams = userParams;
            JSONObject opsProperties = new JSONObject();
            JSONObject receiptProperties = new JSONObject();
            try {
                receiptProperties.put("ops_project_id", strategyResultParser.task.projectId);
                receiptProperties.put("ops_task_id", strategyResultParser.task.taskId);
                receiptProperties.put("ops_exp_group_id", strategyResultParser.task.identity.triggerTime);
                Task receiptTask = strategyResultParser.task;
                Date triggerDate = receiptTask.identity.startTime;
                IAnalyticsProvider provider = EventUtils.getAnalyticsProvider();
                TimeZone timeZone;
                if (provider != null) {
                    // #zone_offset is cast to Double; without a provider or offset the device time
                    // zone is used.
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
                // Every push gets a new exec detail id.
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
            DebugLog.info("Task (" + task.taskId + ") will be pushed soon");
            TriggerListenerRegistry triggerListenerRegistryA = TriggerListenerRegistry.getInstance();
            // Listeners are read under the registry lock, and each callback is posted to the
            // registry handler rather than run here.
            synchronized (triggerListenerRegistryA) {
                for (Object listenerObject : triggerListenerRegistryA.listeners) {
                    TDStrategyResultListener tDStrategyResultListener = (TDStrategyResultListener) listenerObject;
                    if (tDStrategyResultListener != null) {
                        triggerListenerRegistryA.handler.post(new ResultNotifier(tDStrategyResultListener, strategyResult));
                    }
                }
            }
            if (task.pushMode == 3) {
                this.pushedTaskIds.add(task.taskId);
            }
            task.identity.endTime = new Date(EventUtils.currentTime());
            // Frequency counters are updated only after listeners were notified.
            FrequencyLimit frequencyLimit3 = task.frequencyControl;
            if (frequencyLimit3 != null) {
                frequencyLimit3.record();
            }
            ChannelTouchLimit channelTouchLimit = task.frequencyCounter;
            if (channelTouchLimit != null) {
                channelTouchLimit.recordTouch();
            }
            // Count 6 is reported when at least one listener is registered at this point, and 5
            // otherwise.
            if (TriggerListenerRegistry.getInstance().listeners.isEmpty()) {
                task.identity.count = 5;
            } else {
                task.identity.count = 6;
            }
            EventUtils.trackOpsTrigger(task.identity);
        }
    }
}
