package cn.thinkingdata.strategy;

import static cn.thinkingdata.strategy.StrategyTestSupport.config;
import static cn.thinkingdata.strategy.StrategyTestSupport.init;
import static cn.thinkingdata.strategy.StrategyTestSupport.results;
import static cn.thinkingdata.strategy.StrategyTestSupport.task;
import static cn.thinkingdata.strategy.StrategyTestSupport.track;
import static cn.thinkingdata.strategy.StrategyTestSupport.triggerRecords;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.thinkingdata.strategy.core.result.TDStrategyResult;
import cn.thinkingdata.strategy.core.task.TaskScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TDStrategyTest {

    @Test
    public void trackedEventReachesListenerWithTemplatedResult() throws Exception {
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
        assertEquals("Thanks for sword", result.content.getString("title"));
        assertEquals("Hello", result.content.getString("body"));
        assertEquals("strategy", result.userParams.getString("source"));
        assertEquals("task_001", result.opsProperties.getJSONObject("#ops_receipt_properties").getString("ops_task_id"));
        assertEquals(Collections.singletonList(6), triggerRecords("app_main", "task_001"));
    }

    @Test
    public void initWithoutAppIdOrContextSetsNothingUp() throws Exception {
        TDStrategy.init(RuntimeEnvironment.getApplication(), "", config(task("t")).toURI().toString());
        TDStrategy.init(null, "app_no_context", config(task("t")).toURI().toString());
        StrategyTestSupport.awaitWorker();
        assertFalse(TaskScheduler.instances.containsKey(""));
        assertFalse(TaskScheduler.instances.containsKey("app_no_context"));
    }
}
