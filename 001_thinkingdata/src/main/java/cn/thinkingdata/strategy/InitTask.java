/*
 * Runs the strategy SDK's startup for one appId on a background executor. It checks the stop
 * switch, initializes remote config with the strategy template, and sets up shared preferences and
 * debug logging on the first init in the process. On the first init for an appId it then creates
 * that appId's task manager, prepares the database, resolves the client user id, restores stored
 * tasks and hands the app and user to the shared timer. The static flags in TDStrategy and
 * StrategyTaskManager carry state between successive inits.
 */
package cn.thinkingdata.strategy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.thinkingdata.core.router.provider.IAnalyticsProvider;
import cn.thinkingdata.core.utils.TDCommonUtil;
import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.remoteconfig.user.ClientUserManager;
import cn.thinkingdata.strategy.core.task.StrategyTaskManager;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.core.trigger.timer.TimerTrigger;
import cn.thinkingdata.strategy.storage.db.DatabaseManager;
import cn.thinkingdata.strategy.storage.db.DbRecord;
import cn.thinkingdata.strategy.utils.StrategyLogger;
import cn.thinkingdata.strategy.utils.EventUtils;
import cn.thinkingdata.strategy.utils.SpUtils;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class InitTask implements Runnable {
    public final TDStrategySettings settings;
    public final Context context;

    /**
     * The raw context goes only to remote config; preferences are opened from TDStrategy.mContext,
     * which init sets to the application context before queueing this task.
     */
    public InitTask(Context context, TDStrategySettings settings) {
        this.settings = settings;
        this.context = context;
    }

    @Override
    public final void run() {
        // A stop found here ends the run before anything else, so isHasInit stays false and the
        // next init tries again.
        if (SystemConfigManager.getInstance().isStrategyStop(settings.appId, BuildConfig.VERSION_NAME)) {
            return;
        }
        TDRemoteConfigSettings rmSettings = new TDRemoteConfigSettings();
        rmSettings.appId = settings.appId;
        rmSettings.serverUrl = settings.serverUrl;
        // Same template code that TDStrategy.fetch requests.
        rmSettings.templateCode = "td_strategy";
        // A null mode, as the two-argument settings constructor leaves it, falls through to
        // NORMAL.
        if (TDStrategy.TDStrategyMode.DEBUG == settings.mode) {
            rmSettings.mode = TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG;
        } else {
            rmSettings.mode = TDRemoteConfigSettings.TDRemoteConfigMode.NORMAL;
        }
        TDRemoteConfig.init(context, rmSettings);
        if (!TDStrategy.isHasInit) {
            // Mode 0 is Context.MODE_PRIVATE.
            SpUtils.getInstance().preferences =
                    TDStrategy.mContext.getSharedPreferences("td_strategy_sp", 0);
            // 初始化日志
            String logout = TDCommonUtil.getProp("debug.ta.strategy.log", "false");
            // Only the exact string "true" turns debug logging on; any other value leaves the
            // current setting.
            if ("true".equals(logout)) {
                StrategyLogger.debugEnabled = true;
            }
        }
        // Loading runs once per appId; a repeated init with the same appId only re-inits remote
        // config, unless the first load failed.
        if (!StrategyTaskManager.instances.containsKey(settings.appId)) {
            StrategyTaskManager manager = StrategyTaskManager.getInstance(settings.appId);
            String appId = manager.appId;
            // Checked again now that the manager exists; when stopped, the manager is kept and
            // nothing is loaded.
            if (!SystemConfigManager.getInstance().isStrategyStop(appId, BuildConfig.VERSION_NAME)) {
                StrategyTaskManager.lastPushTime = SystemClock.elapsedRealtime();
                try {
                    // Tables are created before they are upgraded and cleaned, so the order of
                    // these three calls matters.
                    DatabaseManager.getInstance().initTables();
                    DatabaseManager.getInstance().upgradeTables();
                    DatabaseManager.getInstance().cleanUp();
                    ClientUserManager userManager = ClientUserManager.getInstance(TDStrategy.mContext);
                    IAnalyticsProvider loginProvider = EventUtils.getAnalyticsProvider();
                    // With no analytics provider both ids are empty strings and the client user id
                    // is resolved from appId alone.
                    String loginId = loginProvider != null ? loginProvider.getLoginId(manager.appId) : "";
                    IAnalyticsProvider distinctProvider = EventUtils.getAnalyticsProvider();
                    String distinctId = distinctProvider != null ? distinctProvider.getDistinctId(manager.appId) : "";
                    // A timeout or failure jumps to the catch below and skips task loading and the
                    // timer; the catch drops the manager so that a later init loads again.
                    String clientId = (String) userManager.getClientUserId(appId, loginId, distinctId)
                            // 利用future阻塞,最多3秒
                            .get(3, TimeUnit.SECONDS);
                    SharedPreferences preferences = SpUtils.getInstance().preferences;
                    boolean tasksPulled = true;
                    // Preferences stay null if the first init returned early, so the flag then
                    // defaults to true.
                    if (preferences != null) {
                        // The key is appId followed directly by clientId, e.g. "a1" and "u9" give
                        // "a1u9"; a missing key reads as true.
                        tasksPulled = preferences.getBoolean(manager.appId + clientId, true);
                    }
                    manager.tasksPulled = tasksPulled;
                    // Records are stored per appId and client user, and each record key becomes
                    // the task's key in tasksById.
                    HashMap<String, DbRecord> recordSet = DatabaseManager.getInstance().loadRecords(
                            manager.appId, clientId);
                    for (String key : recordSet.keySet()) {
                        DbRecord storedRecord = recordSet.get(key);
                        if (storedRecord != null) {
                            // Records without a payload are skipped; a malformed payload is logged
                            // and skipped.
                            if (TextUtils.isEmpty(storedRecord.payload)) {
                                continue;
                            }
                            try {
                                // A Task is built for each record from its JSON payload, bound to
                                // this appId and client user.
                                Task task = new Task(manager.appId, clientId, new JSONObject(storedRecord.payload));
                                manager.tasksById.put(key, task);
                            } catch (Exception e) {
                                StrategyLogger.logError(e);
                            }
                        }
                    }
                    // flush pending
                    if (!manager.tasksById.isEmpty()) {
                        // Pending events are flushed only when at least one task was restored.
                        manager.flushPendingEvents();
                    }
                    // 启动定时器
                    if (TimerTrigger.instance == null) {
                        // The timer is a single instance shared by every appId and is created on
                        // first use.
                        TimerTrigger.instance = new TimerTrigger();
                    }
                    TimerTrigger timer = TimerTrigger.instance;
                    // hand the app and user to the timer
                    Message userMessage = Message.obtain();
                    // Message 101 carries a map with the keys "appId" and "userId".
                    userMessage.what = 101;
                    HashMap<String, String> userData = new HashMap<>();
                    userData.put("appId", appId);
                    userData.put("userId", clientId);
                    userMessage.obj = userData;
                    ((Handler) timer.handler).sendMessage(userMessage);
                    if (TimerTrigger.instance == null) {
                        TimerTrigger.instance = new TimerTrigger();
                    }
                    TimerTrigger loopTimer = TimerTrigger.instance;
                    // schedule the timer tick unless one is already pending
                    if (!((Handler) loopTimer.handler).hasMessages(100)) {
                        // Tick message 100 starts with arg1 0 and is first delivered one second
                        // after it is sent.
                        Message tickMessage = Message.obtain();
                        tickMessage.what = 100;
                        tickMessage.arg1 = 0;
                        ((Handler) loopTimer.handler).sendMessageDelayed(tickMessage, 1000L);
                    }
                } catch (Exception e) {
                    StrategyLogger.logError(e);
                    StrategyTaskManager.instances.remove(settings.appId);
                    return;
                }
            }
        }
        // Set even when this appId is stopped, so a later init never reopens preferences or
        // rereads the log property.
        TDStrategy.isHasInit = true;
        // Reached after a successful load, and also when the appId was already loaded or is
        // stopped.
        StrategyLogger.logInfo("TDStrategy SDK init success with appId = " + settings.appId + " and version = " + BuildConfig.VERSION_NAME);
    }
}
