/*
 * Robolectric tests that drive the library end to end through StrategyTestSupport: they write
 * config files, init each app id, track events through the router, and check the listener's
 * results, the tracked analytics events and the t_task table. Each test uses its own app id, and
 * each check follows a drain of the worker or an idle of the main looper so that queued work has
 * run.
 */
package cn.thinkingdata.strategy;

import static cn.thinkingdata.strategy.StrategyTestSupport.config;
import static cn.thinkingdata.strategy.StrategyTestSupport.init;
import static cn.thinkingdata.strategy.StrategyTestSupport.results;
import static cn.thinkingdata.strategy.StrategyTestSupport.task;
import static cn.thinkingdata.strategy.StrategyTestSupport.track;
import static cn.thinkingdata.strategy.StrategyTestSupport.triggerRecords;
import static cn.thinkingdata.strategy.StrategyTestSupport.writeConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import cn.thinkingdata.core.TDSettings;
import cn.thinkingdata.core.router.plugin.MethodCall;
import cn.thinkingdata.core.router.provider.TDAnalyticsProvider;
import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.strategy.core.result.TDStrategyResult;
import cn.thinkingdata.strategy.core.task.TaskScheduler;
import cn.thinkingdata.strategy.plugin.StrategyPlugin;
import cn.thinkingdata.strategy.storage.db.StrategyDataBaseHelper;
import cn.thinkingdata.strategy.storage.db.StrategyTaskInfo;
import cn.thinkingdata.strategy.utils.StrategyLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TDStrategyTest {

    @Test
    public void trackedEventReachesListenerWithTemplatedResult() throws Exception {
        // task_001 fires on a single purchase, so the login event matches nothing and only the
        // second track yields a result.
        init("app_main", config(task("task_001")));
        track("app_main", "login", "{}");
        assertTrue(results("app_main").isEmpty());

        track("app_main", "purchase", "{\"item\":\"sword\"}");
        List<TDStrategyResult> list = results("app_main");
        assertEquals(1, list.size());
        TDStrategyResult result = list.get(0);
        assertEquals("task_001", result.taskId);
        assertEquals("push_001", result.pushId);
        assertEquals("push", result.channelMsgType);
        // The title template takes the item property of the triggering purchase event, here sword.
        assertEquals("Thanks for sword", result.content.getString("title"));
        assertEquals("Hello", result.content.getString("body"));
        // The source key and its value come from the task's channelUserParamsList entry.
        assertEquals("strategy", result.userParams.getString("source"));
        assertEquals("task_001", result.opsProperties.getJSONObject("#ops_receipt_properties").getString("ops_task_id"));
        // Exactly one trigger record event is tracked for the task, and it carries push status 6.
        assertEquals(Collections.singletonList(6), triggerRecords("app_main", "task_001"));
    }

    @Test
    public void initWithoutAppIdOrContextSetsNothingUp() throws Exception {
        // An empty app id and a null context are each turned away: once the worker drains, neither
        // app has a scheduler.
        TDStrategy.init(RuntimeEnvironment.getApplication(), "", config(task("t")).toURI().toString());
        TDStrategy.init(null, "app_no_context", config(task("t")).toURI().toString());
        StrategyTestSupport.awaitWorker();
        assertFalse(TaskScheduler.instances.containsKey(""));
        assertFalse(TaskScheduler.instances.containsKey("app_no_context"));
    }

    /**
     * Counts the app's rows in t_task; COUNT(*) always yields one row, so moveToFirst lands on it,
     * and try-with-resources closes the cursor.
     */
    static long storedTasks(String appId) {
        try (Cursor cursor = StrategyDataBaseHelper.getHelper().getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM t_task WHERE app_id = ?", new String[]{appId})) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    @Test
    public void fetchAppliesTheNewConfig() throws Exception {
        // Task t now needs two purchases while t2 still needs one, so the first purchase below
        // fires only t2.
        String twice = task("t").getString("triggerRule").replace("\"num\":1", "\"num\":2");
        File file = config(task("t").put("triggerRule", twice), task("t2"));
        init("app_fetch", file);
        track("app_fetch", "purchase", "{}");
        assertEquals(1, results("app_fetch").size());

        // Version 2 of t and a disabled t2 replace the config; the assertion below expects no
        // result from the next purchase, so the purchase counted before the version change is not
        // carried over and only the second one fires t.
        writeConfig(file, new JSONObject(), task("t").put("triggerRule", twice).put("currentVersion", 2), task("t2").put("status", 0));
        TDStrategy.fetch();
        StrategyTestSupport.awaitWorker();
        track("app_fetch", "purchase", "{}");
        assertEquals(1, results("app_fetch").size());
        track("app_fetch", "purchase", "{}");
        assertEquals(2, results("app_fetch").size());
        // Both tasks stay stored, including the disabled t2.
        assertEquals(2, storedTasks("app_fetch"));

        // A config with no tasks removes every stored task of the app.
        writeConfig(file, new JSONObject());
        TDStrategy.fetch();
        StrategyTestSupport.awaitWorker();
        assertEquals(0, storedTasks("app_fetch"));
    }

    @Test
    public void accountChangeClearsTasksUntilConfigAppliesAndStoredTasksComeBack() throws Exception {
        File file = config(task("t"));
        init("app_account", file);
        String userId = TDAnalyticsProvider.getInstance().getDistinctId("app_account");
        // The account change clears the tasks, so the purchase before the apply gives nothing, the
        // one after it fires, and the expired config clears them again: one result in all.
        TDRemoteConfigObservable.getInstance().onChangeAccountSuccess("app_account", "td_strategy", userId);
        track("app_account", "purchase", "{}");
        TDRemoteConfigObservable.getInstance().onConfigApplySuccess("app_account", "td_strategy", userId);
        track("app_account", "purchase", "{}");
        TDRemoteConfigObservable.getInstance().onConfigExpired("app_account", "td_strategy", userId);
        track("app_account", "purchase", "{}");
        assertEquals(1, results("app_account").size());

        TDRemoteConfigObservable.getInstance().onConfigApplySuccess("app_account", "td_strategy", userId);
        StrategyTestSupport.awaitWorker();
        // A new process, whose remote config cannot be had: the user's tasks come from SQLite,
        // past a stored task that does not parse.
        StrategyTaskInfo broken = new StrategyTaskInfo();
        broken.appId = "app_account";
        broken.userId = userId;
        broken.taskId = "a";
        broken.task = "{";
        StrategyDataBaseHelper.getHelper().createNewTask(broken);
        // Removing the cached scheduler forces a fresh one, and deleting the file leaves only the
        // stored rows to load tasks from.
        TaskScheduler.instances.remove("app_account");
        assertTrue(file.delete());
        init("app_account", file);
        track("app_account", "purchase", "{}");
        // The restored task fires on this purchase for a second result, and the unparsable row
        // does not stop the load.
        assertEquals(2, results("app_account").size());
    }

    @Test
    public void testTasksAreReportedAndChannelTestsFireOnceOnApply() throws Exception {
        // pushMode 3 makes channel fire on apply with no event, while pushMode 2 gives test no
        // result, and a later fetch does not fire channel again.
        File file = config(task("channel").put("pushMode", 3), task("test").put("pushMode", 2));
        init("app_test_tasks", file);
        assertEquals(1, results("app_test_tasks").size());
        assertEquals("channel", results("app_test_tasks").get(0).taskId);
        TDStrategy.fetch();
        StrategyTestSupport.awaitWorker();
        assertEquals(1, results("app_test_tasks").size());

        // The null check inside the loop fails if a second debug test event is tracked for the
        // app, and the single event must list the ids of both tasks.
        JSONArray reported = null;
        synchronized (StrategyTestSupport.tracked) {
            for (Object[] item : StrategyTestSupport.tracked) {
                JSONObject event = (JSONObject) item[1];
                if ("app_test_tasks".equals(item[0]) && "te_ops_client_debug_test".equals(event.optString("#event_name"))) {
                    assertEquals(null, reported);
                    reported = event.getJSONObject("properties").getJSONObject("#rcc_pull_result").getJSONArray("ops_task_id_list");
                }
            }
        }
        assertEquals(2, reported.length());
    }

    @Test
    public void logSwitchFollowsEnableLogUnlessThePropertyKeepsItOn() throws Exception {
        // The flag is read only after the worker drains, so each enableLog call has taken effect
        // before its check.
        TDStrategy.enableLog(true);
        StrategyTestSupport.awaitWorker();
        assertTrue(StrategyLogger.debugEnabled);
        TDStrategy.enableLog(false);
        StrategyTestSupport.awaitWorker();
        assertFalse(StrategyLogger.debugEnabled);

        TDStrategy.enableLog(true);
        StrategyTestSupport.awaitWorker();
        // With the debug.ta.strategy.log system property set to true, enableLog(false) leaves
        // logging on.
        ShadowSystemProperties.override("debug.ta.strategy.log", "true");
        TDStrategy.enableLog(false);
        StrategyTestSupport.awaitWorker();
        assertTrue(StrategyLogger.debugEnabled);
        // Resetting the property and the switch turns logging back off.
        ShadowSystemProperties.override("debug.ta.strategy.log", "false");
        TDStrategy.enableLog(false);
        StrategyTestSupport.awaitWorker();
    }

    @Test
    public void killSwitchStopsInitConfigAndEvents() throws Exception {
        File file = config(task("t"));
        // The stop list holds 1.4.3, the version getSDKVersion reports, so init applies nothing
        // and later events trigger nothing.
        writeConfig(file, new JSONObject("{\"system_config\":{\"strategy_stop_versions\":[\"1.4.3\"]}}"), task("t"));
        init("app_stopped", file);
        track("app_stopped", "purchase", "{}");
        assertEquals(0, results("app_stopped").size());
        // The app's scheduler holds no tasks and t_task has no rows for it.
        assertTrue(TaskScheduler.getInstance("app_stopped").tasks.isEmpty());
        assertEquals(0, storedTasks("app_stopped"));
    }

    @Test
    public void versionAndFirstListenerOnly() throws Exception {
        assertEquals("1.4.3", TDStrategy.getSDKVersion());
        List<TDStrategyResult> second = new ArrayList<>();
        // The support class's static block also registers a listener; the test expects this one to
        // receive nothing while the support list gets the result.
        TDStrategy.setTriggerListener(second::add);
        init("app_listener", config(task("t")));
        track("app_listener", "purchase", "{}");
        assertEquals(1, results("app_listener").size());
        assertTrue(second.isEmpty());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void pluginMapsHostModesAndLogSwitch() throws Exception {
        // Reads TDRemoteConfig's private static settingsList through reflection to see the mode
        // each app's remote config was given.
        Field kept = TDRemoteConfig.class.getDeclaredField("settingsList");
        kept.setAccessible(true);
        TDSettings.TDMode[] modes = {TDSettings.TDMode.DEBUG, TDSettings.TDMode.DEBUG_ONLY, TDSettings.TDMode.NORMAL};
        for (TDSettings.TDMode mode : modes) {
            TDSettings settings = new TDSettings("app_plugin_" + mode, config(task("t")).toURI().toString());
            settings.mode = mode;
            // Only DEBUG mode asks for logging, so the log flag has to follow it through the
            // plugin's init call.
            settings.enableLog = mode == TDSettings.TDMode.DEBUG;
            Map<String, Object> arguments = new HashMap<>();
            arguments.put("context", RuntimeEnvironment.getApplication());
            arguments.put("settings", Collections.singletonList(settings));
            new StrategyPlugin().onMethodCall(new MethodCall("init", arguments));
            StrategyTestSupport.awaitWorker();
            assertEquals(settings.enableLog, StrategyLogger.debugEnabled);
            for (TDRemoteConfigSettings remote : (List<TDRemoteConfigSettings>) kept.get(null)) {
                if (remote.appId.equals(settings.appId)) {
                    // NORMAL host mode maps to NORMAL remote mode, and both debug modes map to
                    // DEBUG.
                    assertEquals(mode == TDSettings.TDMode.NORMAL ? TDRemoteConfigSettings.TDRemoteConfigMode.NORMAL
                            : TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG, remote.mode);
                }
            }
        }
        // Turning logging off again leaves the flag false after this test.
        TDStrategy.enableLog(false);
        StrategyTestSupport.awaitWorker();
    }
}
