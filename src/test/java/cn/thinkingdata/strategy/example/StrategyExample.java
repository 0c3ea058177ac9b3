/*
 * Does the host's part: makes the plug-in that the router map names, starts it with one app whose
 * remote config is a file on this machine, sets a listener that prints every result, tracks the
 * events of an events file through the analytics route and prints what reached the listener.
 *
 *   mvn -q test -Dtest=StrategyExample -Dexample.config=FILE -Dexample.events=FILE
 */
package cn.thinkingdata.strategy.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.thinkingdata.core.TDSettings;
import cn.thinkingdata.core.router.TRouter;
import cn.thinkingdata.core.router.plugin.IPlugin;
import cn.thinkingdata.core.router.plugin.MethodCall;
import cn.thinkingdata.module.routes.StrategyModuleRouter;
import cn.thinkingdata.strategy.TDStrategy;
import cn.thinkingdata.strategy.core.result.TDStrategyResult;
import cn.thinkingdata.strategy.task.TaskExecutor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StrategyExample {

    @Test
    public void run() throws Exception {
        // System properties can override both files; the defaults lie under
        // src/test/resources/example.
        File config = new File(System.getProperty("example.config", "src/test/resources/example/strategy-config.json"));
        File events = new File(System.getProperty("example.events", "src/test/resources/example/events.jsonl"));
        String appId = "example_app";

        List<TDStrategyResult> received = new ArrayList<>();
        // The listener is set before init so that it receives every result; it collects each one
        // and prints it.
        TDStrategy.setTriggerListener(result -> {
            received.add(result);
            System.out.println("Result: task " + result.taskId + ", push " + result.pushId
                    + ", content " + result.content + ", user params " + result.userParams);
        });

        // The router map gives a descriptor string for the plugin path. The regex keeps the text
        // after name= up to the next comma or brace, and that is loaded as the class.
        String descriptor = StrategyModuleRouter.getRouterMap().get("/thingkingdata/plugin/strategy");
        String pluginClass = descriptor.replaceAll(".*name=([^,}]+).*", "$1");
        // The plugin class needs a no-argument constructor reachable by reflection.
        IPlugin plugin = (IPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("context", RuntimeEnvironment.getApplication());
        // One TDSettings holds the app id and the config file's file: URI.
        arguments.put("settings", Collections.singletonList(new TDSettings(appId, config.toURI().toString())));
        plugin.onMethodCall(new MethodCall("init", arguments));
        // Init queues the config's apply on the worker in its turn.
        awaitWorker();
        // Each awaitWorker waits only for tasks queued before it, so the second call also covers
        // work queued by the first.
        awaitWorker();

        // Each non-blank line is one JSON event with eventName and optional properties, sent
        // through the analytics route.
        for (String line : Files.readAllLines(events.toPath())) {
            if (line.trim().isEmpty()) {
                continue;
            }
            JSONObject event = new JSONObject(line);
            System.out.println("Track: " + event);
            TRouter.getInstance().build("/thinkingdata/analytic").withAction("track")
                    .withString("appId", appId).withString("eventName", event.getString("eventName"))
                    .withObject("properties", event.optJSONObject("properties")).navigation();
        }
        // Waits for the worker, then idles the main looper so anything posted there runs before
        // the count is printed.
        awaitWorker();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(received.isEmpty() ? "No result reached the listener." : received.size() + " result(s) reached the listener.");
    }

    /**
     * Queues a latch countdown behind the earlier worker tasks and waits up to 10 seconds. The
     * await result is ignored, so a timeout simply continues.
     */
    private static void awaitWorker() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        TaskExecutor.getInstance().execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }
}
