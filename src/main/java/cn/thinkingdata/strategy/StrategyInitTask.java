/*
 * Performs SDK setup on the executor thread. It stops if the system config marks strategy as
 * stopped for the app. Otherwise it initializes remote config with the "td_strategy" template and
 * the matching mode, and does one-time process setup. For an appId not yet in
 * TaskScheduler.instances, it then prunes stored data, resolves the client user id, restores that
 * user's tasks and login state, and posts timer messages. The user id must be known before tasks
 * and login state can be read, and tasks are loaded before pending events are flushed.
 */
package cn.thinkingdata.strategy;

import android.content.Context;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.thinkingdata.core.utils.TDCommonUtil;
import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.remoteconfig.user.ClientUserManager;
import cn.thinkingdata.strategy.core.task.StrategyTask;
import cn.thinkingdata.strategy.core.task.TaskScheduler;
import cn.thinkingdata.strategy.core.trigger.timer.TimerTrigger;
import cn.thinkingdata.strategy.storage.db.StrategyDataBaseHelper;
import cn.thinkingdata.strategy.storage.db.StrategyTaskInfo;
import cn.thinkingdata.strategy.utils.AnalyticUtils;
import cn.thinkingdata.strategy.utils.CommonUtils;
import cn.thinkingdata.strategy.utils.SpUtils;
import cn.thinkingdata.strategy.utils.StrategyLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class StrategyInitTask implements Runnable {
    public final TDStrategySettings settings;
    public final Context context;

    public StrategyInitTask(Context context,TDStrategySettings settings) {
        this.settings = settings;
        this.context = context;
    }

    @Override
    public final void run() {
        // This early return also skips setting isHasInit, so a later run still does the one-time
        // setup.
        if (SystemConfigManager.getInstance().isStrategyStop(settings.appId, BuildConfig.VERSION_NAME)) {
            return;
        }

        TDRemoteConfigSettings tdRemoteConfigSettings = new TDRemoteConfigSettings();
        tdRemoteConfigSettings.appId = settings.appId;
        tdRemoteConfigSettings.serverUrl = settings.serverUrl;
        tdRemoteConfigSettings.templateCode = "td_strategy";
        if (settings.mode == TDStrategy.TDStrategyMode.DEBUG) {
            tdRemoteConfigSettings.mode = TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG;
        } else {
            tdRemoteConfigSettings.mode = TDRemoteConfigSettings.TDRemoteConfigMode.NORMAL;
        }

        // Runs on every init, including a repeat init for an appId that is already set up.
        TDRemoteConfig.init(context, tdRemoteConfigSettings);
        // If the system property debug.ta.strategy.log is "true", debug logging is forced on, and
        // LogToggleTask then refuses to change it.
        if(!TDStrategy.isHasInit) {
            SpUtils.getInstance().init(TDStrategy.mContext);
            String isDebugEnable = TDCommonUtil.getProp("debug.ta.strategy.log", "false");
            if ("true".equals(isDebugEnable)) {
                StrategyLogger.debugEnabled = true;
            }
        }

        // Per-app setup runs only while there is no scheduler entry for this appId, so a second
        // init with the same appId skips the database reload and the timer messages, unless the
        // first one failed.
        if(!TaskScheduler.instances.containsKey(settings.appId)){
            TaskScheduler taskScheduler = TaskScheduler.getInstance(settings.appId);
            if(!CommonUtils.isStrategyStop(taskScheduler.appId)){
                // A single static value shared by all apps. elapsedRealtime is monotonic, so
                // wall-clock changes do not affect it.
                TaskScheduler.initElapsedRealtime = SystemClock.elapsedRealtime();
                try {
                    // Delete old data
                    StrategyDataBaseHelper.getHelper().deleteTaskByLimit();
                    StrategyDataBaseHelper.getHelper().deleteTriggerResultLimit();
                    StrategyDataBaseHelper.getHelper().deleteFrequencyByLimit();

                    // 获取 user id 并读取云控登录状态
                    Future<String> future = ClientUserManager.getInstance(TDStrategy.mContext).getClientUserId(taskScheduler.appId, AnalyticUtils.getAccountId(taskScheduler.appId),
                            AnalyticUtils.getDistinctId(taskScheduler.appId));
                    // Waits at most 3 seconds. A timeout or failure throws into the catch below,
                    // which logs it, skips task loading and both timer messages, and drops the
                    // scheduler entry so that a later init tries again.
                    String userId = future.get(3L, TimeUnit.SECONDS);
                    // Login state is stored under appId concatenated with userId: appId "a1" and
                    // userId "u9" give the key "a1u9". With no stored value, the user counts as
                    // logged in.
                    taskScheduler.loggedIn = SpUtils.getInstance().getBoolean(taskScheduler.appId + userId, true);
                    Map<String, StrategyTaskInfo> dbTasks = StrategyDataBaseHelper.getHelper().getTasksByUser(taskScheduler.appId,userId);
                    // Null rows and rows with empty task JSON are skipped. A row with malformed JSON
                    // is logged and skipped, and the other rows still load.
                    for (String taskId : dbTasks.keySet()) {
                        StrategyTaskInfo storedTask = dbTasks.get(taskId);
                        if (storedTask != null) {
                            if (!TextUtils.isEmpty(storedTask.task)) {
                                try {
                                    StrategyTask task = new StrategyTask(taskScheduler.appId, userId, new JSONObject(storedTask.task));
                                    taskScheduler.tasks.put(taskId, task);
                                } catch (Exception e) {
                                    StrategyLogger.logError(e);
                                }
                            }
                        }
                    }
                    if(!taskScheduler.tasks.isEmpty()) {
                        taskScheduler.flushPendingEvents();
                    }

                    // 通知定时器当前应用的用户
                    if (TimerTrigger.instance == null) {
                        TimerTrigger.instance = new TimerTrigger();
                    }
                    TimerTrigger userTimer = TimerTrigger.instance;
                    // Message 101 carries a HashMap with appId and userId for the timer's handler.
                    Message userMessage = Message.obtain();
                    userMessage.what = 101;
                    HashMap<String, String> params = new HashMap<>();
                    params.put("appId", taskScheduler.appId);
                    params.put("userId", userId);
                    userMessage.obj = params;
                    userTimer.handler.sendMessage(userMessage);

                    // 尚未排队时启动定时检查
                    if (TimerTrigger.instance == null) {
                        TimerTrigger.instance = new TimerTrigger();
                    }
                    TimerTrigger checkTimer = TimerTrigger.instance;
                    // Message 100 is queued only when none is pending, so repeated inits never
                    // stack checks. It fires after 1000 ms with arg1 = 0.
                    if (!checkTimer.handler.hasMessages(100)) {
                        Message checkMessage = Message.obtain();
                        checkMessage.what = 100;
                        checkMessage.arg1 = 0;
                        checkTimer.handler.sendMessageDelayed(checkMessage, 1000L);
                    }
                } catch (Exception e) {
                    StrategyLogger.logError(e);
                    TaskScheduler.instances.remove(settings.appId);
                    return;
                }
            }
        }

        // Set even when the per-app block was skipped, but not when it failed.
        TDStrategy.isHasInit = true;

        StrategyLogger.logInfo("TDStrategy SDK init success with appId = " + settings.appId + " and version = " + BuildConfig.VERSION_NAME);
    }
}
