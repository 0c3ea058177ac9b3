/*
 * Robolectric tests of the trigger kinds a task rule can use: counting an event, summing a
 * property, a black-list event that restarts the count, ordered sequences tied by a shared
 * property, delayed triggers driven by a timer, and the period that bounds which stored events
 * count. Each test builds a rule string with the support helpers, swaps it into task t, tracks
 * events and checks the results. The delay cases drive TimerTrigger's looper through Robolectric's
 * shadow. They then wait for the worker before reading results.
 */
package cn.thinkingdata.strategy.core.trigger;

import static cn.thinkingdata.strategy.StrategyTestSupport.config;
import static cn.thinkingdata.strategy.StrategyTestSupport.countEvent;
import static cn.thinkingdata.strategy.StrategyTestSupport.init;
import static cn.thinkingdata.strategy.StrategyTestSupport.results;
import static cn.thinkingdata.strategy.StrategyTestSupport.rule;
import static cn.thinkingdata.strategy.StrategyTestSupport.task;
import static cn.thinkingdata.strategy.StrategyTestSupport.track;
import static cn.thinkingdata.strategy.StrategyTestSupport.age;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import cn.thinkingdata.strategy.StrategyTestSupport;
import cn.thinkingdata.strategy.core.period.AbstractScrollTimeCycle;
import cn.thinkingdata.strategy.core.period.HourScrollTimeCycle;
import cn.thinkingdata.strategy.core.period.MinuteScrollTimeCycle;
import cn.thinkingdata.strategy.core.period.MonthScrollTimeCycle;
import cn.thinkingdata.strategy.core.period.WeekScrollTimeCycle;
import cn.thinkingdata.strategy.core.trigger.timer.TimerTrigger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TriggersTest {

    /**
     * The rule goes in as a one-element JSON array string that replaces the task's default
     * triggerRule.
     */
    static JSONObject taskWithRule(String taskId, String rule) throws Exception {
        return task(taskId).put("triggerRule", "[" + rule + "]");
    }

    @Test
    public void countFiresWhenStoredCountReachesNumAndStartsAgain() throws Exception {
        // eventTriggerType 3 with a count of 2: the second purchase fires, and the third starts a
        // new count and stays silent.
        init("app_count", config(taskWithRule("t", rule(3, "\"events\":[" + countEvent("purchase", "e1", 2) + "]"))));
        track("app_count", "purchase", "{}");
        assertEquals(0, results("app_count").size());
        track("app_count", "purchase", "{}");
        assertEquals(1, results("app_count").size());
        track("app_count", "purchase", "{}");
        assertEquals(1, results("app_count").size());
    }

    @Test
    public void propertySumFiresWhenSumMeetsQuota() throws Exception {
        // num is 100, with C030 and A103 on price: 60 plus 40 reaches it. The non-numeric x adds
        // nothing and does not stop the later match.
        String event = "{\"eventName\":\"purchase\",\"key\":\"e1\",\"num\":100,\"uceCalcuSymbol\":\"C030\","
                + "\"taPropQuota\":{\"analysis\":\"A103\",\"quota\":\"price\"}}";
        init("app_sum", config(taskWithRule("t", rule(3, "\"events\":[" + event + "]"))));
        track("app_sum", "purchase", "{\"price\":60}");
        track("app_sum", "purchase", "{\"price\":\"x\"}");
        assertEquals(0, results("app_sum").size());
        track("app_sum", "purchase", "{\"price\":40}");
        assertEquals(1, results("app_sum").size());
    }

    @Test
    public void blackListEventStopsTheCountBeforeIt() throws Exception {
        // refund is black-listed, so purchase, refund, purchase leaves only the last purchase
        // counting. The next purchase makes two and fires.
        String fields = "\"events\":[" + countEvent("purchase", "e1", 2) + "],\"blackList\":[{\"eventName\":\"refund\"}]";
        init("app_black", config(taskWithRule("t", rule(1, fields))));
        track("app_black", "purchase", "{}");
        track("app_black", "refund", "{}");
        track("app_black", "purchase", "{}");
        assertEquals(0, results("app_black").size());
        track("app_black", "purchase", "{}");
        assertEquals(1, results("app_black").size());
    }

    /**
     * One sequence step; a step with hasDone false is one that must not happen between its
     * neighbours.
     */
    static String step(String eventName, String key, boolean hasDone) {
        return "{\"eventName\":\"" + eventName + "\",\"key\":\"" + key + "\",\"hasDone\":" + hasDone + "}";
    }

    @Test
    public void sequenceFiresOnLastStepUnlessCancelledInBetween() throws Exception {
        // The sequence is view and then buy, with leave forbidden in between; relationProps ties
        // the steps by item.
        String fields = "\"events\":[" + step("view", "s1", true) + "," + step("leave", "x1", false) + ","
                + step("buy", "s2", true) + "],\"relationProps\":[{\"columnName\":\"item\",\"columnType\":\"varchar\"}]";
        init("app_seq", config(taskWithRule("t", rule(2, fields))));
        // leave on item a between view and buy cancels that sequence.
        track("app_seq", "view", "{\"item\":\"a\"}");
        track("app_seq", "leave", "{\"item\":\"a\"}");
        track("app_seq", "buy", "{\"item\":\"a\"}");
        assertEquals(0, results("app_seq").size());

        // buy for c does not complete the view of b because the items differ; the later buy of b
        // does.
        track("app_seq", "view", "{\"item\":\"b\"}");
        track("app_seq", "buy", "{\"item\":\"c\"}");
        assertEquals(0, results("app_seq").size());
        track("app_seq", "buy", "{\"item\":\"b\"}");
        assertEquals(1, results("app_seq").size());
    }

    /**
     * triggerType 5 with two rule parts: an add_cart count, then a part with a one-minute delay on
     * pay.
     */
    static JSONObject delayTask(int pushType) throws Exception {
        String second = "{\"delayTime\":1,\"delayTimeSymbol\":\"MINUTE\",\"events\":[" + countEvent("pay", "p1", 1) + "]}";
        return task("t").put("triggerType", 5).put("pushType", pushType)
                .put("triggerRule", "[" + rule(3, "\"events\":[" + countEvent("add_cart", "a1", 1) + "]") + "," + second + "]");
    }

    /**
     * Idles the timer's looper for the given time and then waits for the worker, so the timer's
     * work is done before any check.
     */
    static void runTimer(Duration duration) throws Exception {
        shadowOf(TimerTrigger.instance.handler.getLooper()).idleFor(duration);
        StrategyTestSupport.awaitWorker();
    }

    @Test
    public void delayFiresFromTimerUnlessSecondEventComesInTime() throws Exception {
        // pay arrives before the delay runs out, so aging the record two minutes and running the
        // timer gives no result.
        init("app_delay_paid", config(delayTask(1)));
        track("app_delay_paid", "add_cart", "{}");
        track("app_delay_paid", "pay", "{}");
        age("t_complete_task", "event_time", "app_delay_paid", 120000);
        runTimer(Duration.ofSeconds(21));
        assertEquals(0, results("app_delay_paid").size());

        init("app_delay", config(delayTask(1)));
        track("app_delay", "add_cart", "{}");
        assertEquals(0, results("app_delay").size());
        age("t_complete_task", "event_time", "app_delay", 120000);
        runTimer(Duration.ofSeconds(21));
        // Without pay the timer fires once; a second run adds nothing, so the record is used up.
        assertEquals(1, results("app_delay").size());
        runTimer(Duration.ofSeconds(21));
        assertEquals(1, results("app_delay").size());

        // A record not yet due stays when another one of the task fires.
        JSONObject byItem = delayTask(1);
        String first = countEvent("add_cart", "a1", 1) + "]";
        // eventTriggerType becomes 1 and the first part gains relationProps on item, so add_cart
        // for a and for b leave two delay records.
        byItem.put("triggerRule", byItem.getString("triggerRule").replace("\"eventTriggerType\":3", "\"eventTriggerType\":1")
                .replace(first, first + ",\"relationProps\":[{\"columnName\":\"item\",\"columnType\":\"varchar\"}]"));
        init("app_delay_items", config(byItem));
        track("app_delay_items", "add_cart", "{\"item\":\"a\"}");
        age("t_complete_task", "event_time", "app_delay_items", 120000);
        track("app_delay_items", "add_cart", "{\"item\":\"b\"}");
        // Only item a's record was aged past the minute, so one result fires. Item b's record
        // fires after it is aged in turn.
        runTimer(Duration.ofSeconds(21));
        assertEquals(1, results("app_delay_items").size());
        age("t_complete_task", "event_time", "app_delay_items", 120000);
        runTimer(Duration.ofSeconds(21));
        assertEquals(2, results("app_delay_items").size());
    }

    @Test
    public void periodBoundsWhichStoredEventsCount() throws Exception {
        // Four period settings take the place of TS02 in the default rule. In each, a purchase
        // aged 40 days falls outside the period, so two further purchases are needed to reach 2.
        String[] periods = {"\"periodTimeSymbol\":\"TS01\",\"dayStartTime\":\"00:00\"",
                "\"periodTimeSymbol\":\"TS03\",\"startDay\":1,\"dayStartTime\":\"00:00\"",
                "\"periodTimeSymbol\":\"TS04\",\"startDay\":1", "\"periodTimeSymbol\":\"TS05\""};
        for (String period : periods) {
            // The hash of the period text gives each case its own app id.
            String appId = "app_period_" + period.hashCode();
            String rule = rule(3, "\"events\":[" + countEvent("purchase", "e1", 2) + "]").replace("\"periodTimeSymbol\":\"TS02\"", period);
            init(appId, config(taskWithRule("t", rule)));
            ShadowSystemClock.advanceBy(Duration.ofHours(1));
            track(appId, "purchase", "{}");
            age("t_event", "event_time", appId, 40L * 86400000);
            track(appId, "purchase", "{}");
            assertEquals(period, 0, results(appId).size());
            track(appId, "purchase", "{}");
            assertEquals(period, 1, results(appId).size());
        }

        // With the period key removed, even a count of 1 never fires.
        String none = rule(3, "\"events\":[" + countEvent("purchase", "e1", 1) + "]").replace("\"periodTimeSymbol\":\"TS02\",", "");
        init("app_no_period", config(taskWithRule("t", none)));
        track("app_no_period", "purchase", "{}");
        assertEquals(0, results("app_no_period").size());

        // Rolling cycles made without scroll info take their defaults.
        AbstractScrollTimeCycle[] cycles = {new HourScrollTimeCycle(null, null), new MinuteScrollTimeCycle(null, null),
                new WeekScrollTimeCycle(null, null), new MonthScrollTimeCycle(null, null)};
        for (AbstractScrollTimeCycle cycle : cycles) {
            assertTrue(cycle.getCurrentTimeCycle().first > 0);
        }
    }
}
