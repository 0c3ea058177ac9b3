/*
 * Performs one SDK start-up for an app. It stops early if the strategy is switched off for this
 * appId and SDK version, then sets up remote config for the "td_strategy" template, and on the
 * first run also sets up preferences and log output. When no TaskScheduler exists for the appId,
 * it purges expired database data, resolves the client user ID from the login and distinct IDs,
 * and rebuilds TaskConfig objects from stored rule JSON. It then schedules those tasks and sends
 * both the user and a repeating tick to TimerTrigger. It relies on TDStrategy.mContext being set
 * before it runs, and it sets TDStrategy.isHasInit at the end.
 */
package cn.thinkingdata.strategy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.thinkingdata.core.router.provider.IAnalyticsProvider;
import cn.thinkingdata.core.utils.TDCommonUtil;
import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.remoteconfig.user.ClientUserManager;
import cn.thinkingdata.strategy.core.task.TaskScheduler;
import cn.thinkingdata.strategy.core.task.TaskConfig;
import cn.thinkingdata.strategy.core.trigger.timer.TimerTrigger;
import cn.thinkingdata.strategy.storage.db.StoredRule;
import cn.thinkingdata.strategy.storage.db.StrategyDbManager;
import cn.thinkingdata.strategy.utils.AnalyticsUtils;
import cn.thinkingdata.strategy.utils.Logger;
import cn.thinkingdata.strategy.utils.StrategyPreferences;

import java.util.HashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Runnable so that TDStrategy.init can hand the whole start-up sequence to TaskExecutor instead of
 * running it in the caller.
 */
public final class InitTask implements Runnable {

    public final TDStrategySettings settings;
    public final Context context;

    public InitTask(Context context, TDStrategySettings settings) {
        this.settings = settings;
        this.context = context;
    }

    @Override
    public final void run() {
        // 控制策略是否停用
        boolean isStop = SystemConfigManager.getInstance().isStrategyStop(settings.appId,
                BuildConfig.VERSION_NAME);
        // When stopped nothing else runs: no remote config, no scheduler, and isHasInit is not
        // set.
        if (isStop) {
            // 策略不可用，不需要执行其他任务
            return;
        }

        // 设置远程配置
        TDRemoteConfigSettings remoteConfigSettings = new TDRemoteConfigSettings();
        remoteConfigSettings.appId = settings.appId;
        remoteConfigSettings.serverUrl = settings.serverUrl;
        remoteConfigSettings.templateCode = "td_strategy";
        // Any mode other than DEBUG, including null, maps to remote-config NORMAL.
        if (settings.mode == TDStrategy.TDStrategyMode.DEBUG) {
            remoteConfigSettings.mode = TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG;
        }else {
            remoteConfigSettings.mode = TDRemoteConfigSettings.TDRemoteConfigMode.NORMAL;
        }
        TDRemoteConfig.init(context, remoteConfigSettings);

        // Preferences and the log flag are set only until the first init completes; the
        // preferences come from TDStrategy.mContext, the application context that TDStrategy.init
        // stores before queuing this task.
        if (!TDStrategy.isHasInit) {
            // SP存储
            StrategyPreferences.getInstance().preferences =
                    TDStrategy.mContext.getSharedPreferences("td_strategy_sp", Context.MODE_PRIVATE);

            // 设置打印模式
            // adb shell setprop debug.ta.strategy.log true
            String logTip = "debug.ta.strategy.log";
            // The property defaults to "false", so Logger.debug is turned on only when the
            // property is exactly "true"; nothing here turns it off.
            String isDebug = TDCommonUtil.getProp(logTip, "false");
            if ("true".equals(isDebug)) {
                Logger.debug = true;
            }
        }

        // Runs only when no TaskScheduler exists yet for this appId. Calling init again with the same
        // appId skips loading rules and scheduling, unless the first load failed.
        if (!TaskScheduler.instances.containsKey(settings.appId)) {
            TaskScheduler taskScheduler = TaskScheduler.getInstance(settings.appId);
            // 策略不可用时不加载任务
            if (!SystemConfigManager.getInstance().isStrategyStop(taskScheduler.appId, BuildConfig.VERSION_NAME)) {

                // The sync time uses elapsedRealtime, a monotonic clock that wall-clock changes do
                // not move.
                TaskScheduler.lastSyncTime = SystemClock.elapsedRealtime();
                try {
                    // Expired triggers, expired rules and stale data are purged before queryRules
                    // so that they are not turned into tasks.
                    StrategyDbManager.getInstance().clearExpiredTriggers();
                    StrategyDbManager.getInstance().clearExpiredRules();
                    StrategyDbManager.getInstance().clearStaleData();

                    ClientUserManager clientUserManager = ClientUserManager.getInstance(TDStrategy.mContext);

                    String appId = taskScheduler.appId;
                    // Account and distinct IDs stay empty strings when no analytics provider is
                    // registered, and are passed on that way.
                    String accountId = "";
                    IAnalyticsProvider accountProvider = AnalyticsUtils.getAnalyticsProvider();
                    if (accountProvider != null) {
                        accountId = accountProvider.getLoginId(appId);
                    }

                    String distinctId = "";
                    IAnalyticsProvider distinctProvider = AnalyticsUtils.getAnalyticsProvider();
                    if (distinctProvider != null) {
                        distinctId = distinctProvider.getDistinctId(taskScheduler.appId);
                    }

                    // Any exception from the blocking get, including a TimeoutException after
                    // three seconds, goes to the outer catch and drops the scheduler entry.
                    Future<?> future = clientUserManager.getClientUserId(appId, accountId, distinctId);
                    // 拿到规则的用户ID
                    // 阻塞拿到对应的 UserId，最多等待3秒
                    String clientUserId = (String) future.get(3L, TimeUnit.SECONDS);

                    // 读取本地SP配置
                    StrategyPreferences sp = StrategyPreferences.getInstance();
                    // The enable-flag key is the appId joined directly to the client user ID, e.g.
                    // "app1" and "u9" give "app1u9"; a missing key or missing preferences leaves
                    // the scheduler enabled.
                    String keyName = taskScheduler.appId + clientUserId;
                    boolean enabled = true;
                    SharedPreferences preferences = sp.preferences;
                    if (preferences != null) {
                        enabled = preferences.getBoolean(keyName, true);
                    }
                    taskScheduler.enabled = enabled;
                    // 读取本地DB规则配置,按照配置文件初始化
                    HashMap<String, StoredRule> configMap = StrategyDbManager.getInstance().queryRules(taskScheduler.appId, clientUserId);
                    // Configs are keyed by ruleId, so each stored rule yields at most one
                    // TaskConfig; null entries and empty JSON are skipped.
                    for (String ruleId : configMap.keySet()) {
                        StoredRule rule = configMap.get(ruleId);
                        if (rule == null || TextUtils.isEmpty(rule.ruleJson)) {
                            continue;
                        }
                        // 从DB中取出的json无需再更新进DB,仅需生成任务
                        // A rule with malformed JSON is logged and skipped.
                        try {
                            TaskConfig config = new TaskConfig(taskScheduler.appId, clientUserId, new JSONObject(rule.ruleJson));
                            taskScheduler.taskConfigs.put(ruleId, config);
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    }

                    // Scheduling is skipped when no rule produced a config.
                    if(!taskScheduler.taskConfigs.isEmpty()) {
                        taskScheduler.scheduleTasks();
                    }

                    // 将当前用户信息发送给定时器
                    if (TimerTrigger.instance == null) {
                        TimerTrigger.instance = new TimerTrigger();
                    }
                    TimerTrigger timer = TimerTrigger.instance;
                    // Message 101 hands TimerTrigger the appId and client user ID as a HashMap in
                    // obj.
                    Message userMessage = Message.obtain();
                    userMessage.what = 101;
                    HashMap<String, String> userParams = new HashMap<>();
                    userParams.put("appId", taskScheduler.appId);
                    userParams.put("userId", clientUserId);
                    userMessage.obj = userParams;
                    timer.handler.sendMessage(userMessage);

                    // 无限循环，定期执行
                    if (TimerTrigger.instance == null) {
                        TimerTrigger.instance = new TimerTrigger();
                    }
                    TimerTrigger loopTimer = TimerTrigger.instance;
                    // The hasMessages check keeps a later init from starting a second loop: only
                    // one message 100, with arg1 0, is queued, one second after start.
                    if (!loopTimer.handler.hasMessages(100)) {
                        Message loopMessage = Message.obtain();
                        loopMessage.what = 100;
                        loopMessage.arg1 = 0;
                        loopTimer.handler.sendMessageDelayed(loopMessage, 1000L);
                    }

                } catch (Exception e) {
                    // A failure is logged and drops the TaskScheduler entry, so a later init loads
                    // again; init is not marked done.
                    Logger.error(e);
                    TaskScheduler.instances.remove(settings.appId);
                    return;
                }
            }
        }

        // Also set when loading for this appId was skipped.
        TDStrategy.isHasInit = true;

        // The success message is logged even when loading for this appId was skipped.
        String content = String.format(
                "TDStrategy SDK init success with appId = %s and version = %s",
                settings.appId, BuildConfig.VERSION_NAME);
        Logger.log(content);

    }
}
