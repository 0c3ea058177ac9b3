package cn.thinkingdata.strategy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.thinkingdata.core.receiver.TDAnalyticsObservable;
import cn.thinkingdata.core.receiver.TDObserver;
import cn.thinkingdata.core.router.TRouter;
import cn.thinkingdata.strategy.core.result.TDStrategyResult;
import cn.thinkingdata.strategy.storage.db.StrategyDataBaseHelper;
import cn.thinkingdata.strategy.task.TaskExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host's part for the tests: remote config files, init, tracked events, and what reaches the
 * listener and the analytics observers. Each test uses its own app id, since the library's state is
 * per process.
 */
public final class StrategyTestSupport {

    public static final List<TDStrategyResult> results = new ArrayList<>();
    /** Events the analytics host enqueued, as {appId, event}. */
    public static final List<Object[]> tracked = new ArrayList<>();

    static {
        TDStrategy.setTriggerListener(results::add);
        TDAnalyticsObservable.getInstance().registerObserver(new TDObserver() {
            public void onSdkInitReceived(String appId) {}
            public void onLoginReceived(String appId, String distinctId, String accountId) {}
            public void onDistinctIdReceived(String appId, String distinctId, String accountId) {}
            public void onLogoutReceived(String appId, String distinctId) {}
            public void onDataEnqueued(String appId, JSONObject data) {
                synchronized (tracked) {
                    tracked.add(new Object[]{appId, data});
                }
            }
            public void onTimeCalibrated() {}
        });
    }

    /** The task of GAPS §7: fires on one "purchase" event. */
    public static JSONObject task(String taskId) throws Exception {
        return new JSONObject("{\"taskId\":\"" + taskId + "\",\"projectId\":\"proj_1\",\"currentVersion\":1,\"status\":1,\"tzOffset\":8,"
                + "\"channelMsgType\":\"push\",\"channelId\":\"ch_1\",\"pushMode\":1,"
                + "\"startDate\":\"2020-01-01 00:00:00\",\"endDate\":\"2099-12-31 23:59:59\",\"triggerType\":3,"
                + "\"isTargetUser\":true,\"pushId\":\"push_001\","
                + "\"groupContentList\":[{\"content\":{\"title\":\"Thanks for $[p:purchase:item]\",\"body\":\"Hello\"}}],"
                + "\"channelUserParamsList\":[{\"key\":\"source\",\"value\":\"strategy\"}]}")
                .put("triggerRule", "[" + rule(3, "\"events\":[" + countEvent("purchase", "e1", 1) + "]") + "]");
    }

    /** A trigger rule of the given eventTriggerType, over all time (TS02), with the given fields. */
    public static String rule(int eventTriggerType, String fields) {
        return "{\"eventTriggerType\":" + eventTriggerType + ",\"eventTriggerCaliberType\":0,\"periodTimeSymbol\":\"TS02\","
                + "\"periodStart\":\"2020-01-01 00:00:00\",\"periodEnd\":\"2099-12-31 23:59:59\"," + fields + "}";
    }

    public static String countEvent(String eventName, String key, int num) {
        return "{\"eventName\":\"" + eventName + "\",\"key\":\"" + key + "\",\"num\":" + num
                + ",\"taPropQuota\":{\"analysis\":\"A200\"}}";
    }

    public static File config(JSONObject... tasks) throws Exception {
        File file = File.createTempFile("strategy", ".json");
        file.deleteOnExit();
        return writeConfig(file, new JSONObject(), tasks);
    }

    public static File writeConfig(File file, JSONObject document, JSONObject... tasks) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject task : tasks) {
            list.put(task);
        }
        document.put("td_strategy", new JSONObject().put("td_strategy_info", list));
        Files.write(file.toPath(), document.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static void init(String appId, File config) throws Exception {
        TDStrategy.init(RuntimeEnvironment.getApplication(), appId, config.toURI().toString());
        // Init queues the config's apply on the worker in its turn.
        awaitWorker();
        awaitWorker();
    }

    public static void track(String appId, String eventName, String properties) throws Exception {
        // Stored rows are ordered by their time, so no two events share a millisecond.
        Thread.sleep(2);
        TRouter.getInstance().build("/thinkingdata/analytic").withAction("track")
                .withString("appId", appId).withString("eventName", eventName)
                .withObject("properties", new JSONObject(properties)).navigation();
        awaitWorker();
    }

    public static void awaitWorker() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        TaskExecutor.getInstance().execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    /** Moves the app's rows of the table back in time, as if they were stored that long ago. */
    public static void age(String table, String column, String appId, long millis) {
        StrategyDataBaseHelper.getHelper().getWritableDatabase().execSQL(
                "UPDATE " + table + " SET " + column + " = " + column + " - ? WHERE app_id = ?", new Object[]{millis, appId});
    }

    /** The results for the app that reached the listener on the main thread. */
    public static List<TDStrategyResult> results(String appId) {
        shadowOf(Looper.getMainLooper()).idle();
        List<TDStrategyResult> list = new ArrayList<>();
        for (TDStrategyResult result : results) {
            if (appId.equals(result.appId)) {
                list.add(result);
            }
        }
        return list;
    }

    /** The push status of each trigger record tracked for the app and task, in order. */
    public static List<Integer> triggerRecords(String appId, String taskId) {
        List<Integer> codes = new ArrayList<>();
        synchronized (tracked) {
            for (Object[] item : tracked) {
                JSONObject event = (JSONObject) item[1];
                JSONObject properties = event.optJSONObject("properties");
                if (appId.equals(item[0]) && "te_ops_client_trigger_record".equals(event.optString("#event_name"))
                        && taskId.equals(properties.optString("#ops_task_id"))) {
                    codes.add(properties.optInt("#ops_push_status"));
                }
            }
        }
        return codes;
    }

    private StrategyTestSupport() {
    }
}
