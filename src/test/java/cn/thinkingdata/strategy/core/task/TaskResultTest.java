/*
 * Robolectric tests of how a task that fires becomes results. They cover who gets a result (target
 * flag, client query, where the pushId comes from), how experiment settings gate it, and how
 * content and user params are filled in. fire initialises an app with one task, tracks one
 * purchase and returns the listener's results, so most checks are a single call. Cases that give
 * nothing also check the stored trigger records. Client params added through TDStrategy are
 * removed again after the calls that use them.
 */
package cn.thinkingdata.strategy.core.task;

import static cn.thinkingdata.strategy.StrategyTestSupport.config;
import static cn.thinkingdata.strategy.StrategyTestSupport.init;
import static cn.thinkingdata.strategy.StrategyTestSupport.results;
import static cn.thinkingdata.strategy.StrategyTestSupport.task;
import static cn.thinkingdata.strategy.StrategyTestSupport.track;
import static cn.thinkingdata.strategy.StrategyTestSupport.triggerRecords;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.thinkingdata.strategy.TDStrategy;
import cn.thinkingdata.strategy.core.result.TDStrategyResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskResultTest {

    /** Inits the app with the task, tracks one matching purchase and gives what reached the listener. */
    static List<TDStrategyResult> fire(String appId, JSONObject task, String properties) throws Exception {
        init(appId, config(task));
        track(appId, "purchase", properties);
        return results(appId);
    }

    @Test
    public void audienceDecidesWhoGetsAResult() throws Exception {
        // With isTargetUser false the task gives no result.
        assertEquals(0, fire("app_not_target", task("t").put("isTargetUser", false), "{}").size());

        // The client query needs level equal to 5. The event carries level 1, so the match comes
        // from the client param added just before.
        String clientQp = "{\"relation\":1,\"filts\":[{\"calcuSymbol\":\"C00\",\"columnName\":\"level\",\"columnType\":\"integer\",\"ftv\":[\"5\"]}]}";
        TDStrategy.addClientParams(new JSONObject("{\"level\":5}"));
        assertEquals(1, fire("app_qp", task("t").put("clientQp", clientQp), "{\"level\":1}").size());
        // After the client param is removed, a purchase with level 5 only in its own properties
        // leaves the result count at 1.
        TDStrategy.removeClientParam("level");
        track("app_qp", "purchase", "{\"level\":5}");
        assertEquals(1, results("app_qp").size());

        // A pushId of the form client:name is looked up by that name: the event's pid gives p9,
        // and in the next case the client param cpid gives c7.
        List<TDStrategyResult> fromEvent = fire("app_push_event", task("t").put("pushId", "client:pid"), "{\"pid\":\"p9\"}");
        assertEquals("p9", fromEvent.get(0).pushId);
        TDStrategy.addClientParams(new JSONObject("{\"cpid\":\"c7\"}"));
        assertEquals("c7", fire("app_push_client", task("t").put("pushId", "client:cpid"), "{}").get(0).pushId);
        TDStrategy.removeClientParam("cpid");

        // When the named value exists nowhere, the task gives no result and records 13.
        assertEquals(0, fire("app_push_empty", task("t").put("pushId", "client:none"), "{}").size());
        assertEquals(Collections.singletonList(13), triggerRecords("app_push_empty", "t"));
    }

    /**
     * Builds task t with an experiment config of the given type and date window, and marks the
     * first group content with the group id and isPush true. Callers then change single fields to
     * reach each blocking case.
     */
    static JSONObject experimentTask(int type, String start, String end, String group) throws Exception {
        JSONObject exp = new JSONObject().put("enableExp", true).put("expType", type)
                .put("expStartDate", start).put("expEndDate", end);
        JSONObject task = task("t").put("expConfig", exp);
        task.getJSONArray("groupContentList").getJSONObject(0).put("expGroupId", group).put("isPush", true);
        return task;
    }

    @Test
    public void experimentWindowGroupSamplingAndPush() throws Exception {
        String past = "2020-01-01 00:00:00";
        String future = "2099-01-01 00:00:00";
        // Inside the window the group id appears in the result's receipt properties as
        // ops_exp_group_id.
        List<TDStrategyResult> running = fire("app_exp", experimentTask(1, past, future, "g1"), "{}");
        assertEquals("g1", running.get(0).opsProperties.getJSONObject("#ops_receipt_properties").getString("ops_exp_group_id"));
        assertEquals(1, fire("app_exp_window", experimentTask(2, past, future, "g1"), "{}").size());

        // With an end date already past, type 1 leaves no trigger record, while type 2 with the
        // same window records 10.
        assertEquals(0, fire("app_exp_outside", experimentTask(1, past, "2021-01-01 00:00:00", "g1"), "{}").size());
        assertTrue(triggerRecords("app_exp_outside", "t").isEmpty());
        assertEquals(0, fire("app_exp_ended", experimentTask(2, past, "2021-01-01 00:00:00", "g1"), "{}").size());
        // An empty group id, sampling out and isPush false each block the result but still record
        // a trigger, with 12, 8 and 9.
        assertEquals(0, fire("app_exp_nogroup", experimentTask(1, past, future, ""), "{}").size());
        JSONObject sampled = experimentTask(1, past, future, "g1");
        sampled.getJSONObject("expConfig").put("expSampleOut", true);
        assertEquals(0, fire("app_exp_sampled", sampled, "{}").size());
        JSONObject noPush = experimentTask(1, past, future, "g1");
        noPush.getJSONArray("groupContentList").getJSONObject(0).put("isPush", false);
        assertEquals(0, fire("app_exp_nopush", noPush, "{}").size());

        assertEquals(Collections.singletonList(10), triggerRecords("app_exp_ended", "t"));
        assertEquals(Collections.singletonList(12), triggerRecords("app_exp_nogroup", "t"));
        assertEquals(Collections.singletonList(8), triggerRecords("app_exp_sampled", "t"));
        assertEquals(Collections.singletonList(9), triggerRecords("app_exp_nopush", "t"));
    }

    @Test
    public void resultContentReplacesPlaceholdersAndUserParams() throws Exception {
        // The user params mix a fixed value, c:-prefixed columns with defaults and a column found
        // nowhere: c:tier resolves from the client params, c:#os from the event properties, and
        // c:nothing falls back to none.
        JSONObject task = task("t").put("channelUserParamsList", new org.json.JSONArray(
                "[{\"key\":\"source\",\"value\":\"strategy\"},"
                + "{\"key\":\"tier\",\"columnName\":\"c:tier\",\"defaultValue\":\"basic\"},"
                + "{\"key\":\"os\",\"columnName\":\"c:#os\",\"defaultValue\":\"\"},"
                + "{\"key\":\"missing\",\"columnName\":\"c:nothing\",\"defaultValue\":\"none\"}]"));
        // $[p:event:prop] takes prop from the triggering event, and a third part is its default,
        // so count:1 gives 1. $(c:prop:default) takes a client param and gives empty when there is
        // neither a value nor a default. Nested objects and arrays are filled as well, and
        // non-string values are kept.
        task.getJSONArray("groupContentList").getJSONObject(0).put("content", new JSONObject(
                "{\"title\":\"$[p:purchase:item] x$[p:purchase:count:1] for $(c:tier:guest)$(c:nothing)\","
                + "\"other\":\"$[p:login:item]\",\"data\":{\"link\":\"shop/$[p:purchase:item]\",\"n\":3},"
                + "\"list\":[{\"t\":\"$[p:purchase:item]\"}],\"n\":2}"));
        TDStrategy.addClientParams(new JSONObject("{\"tier\":\"gold\"}"));
        TDStrategyResult result = fire("app_content", task, "{\"item\":\"sword\",\"#os\":\"Android\"}").get(0);
        TDStrategy.removeClientParam("tier");

        assertEquals("sword x1 for gold", result.content.getString("title"));
        // A field whose placeholder names a different event from the trigger is dropped from the
        // content.
        assertTrue(!result.content.has("other"));
        assertEquals("shop/sword", result.content.getJSONObject("data").getString("link"));
        assertEquals(3, result.content.getJSONObject("data").getInt("n"));
        assertEquals("sword", result.content.getJSONArray("list").getJSONObject(0).getString("t"));
        assertEquals(2, result.content.getInt("n"));
        assertEquals("strategy", result.userParams.getString("source"));
        assertEquals("gold", result.userParams.getString("tier"));
        assertEquals("Android", result.userParams.getString("os"));
        assertEquals("none", result.userParams.getString("missing"));
        JSONObject receipt = result.opsProperties.getJSONObject("#ops_receipt_properties");
        // The receipt carries the project id, the trigger time formatted down to milliseconds, and
        // a 36-character exec detail id.
        assertEquals("proj_1", receipt.getString("ops_project_id"));
        assertTrue(receipt.getString("ops_trigger_time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
        assertEquals(36, receipt.getString("ops_task_exec_detail_id").length());
        assertEquals(Arrays.asList(6), triggerRecords("app_content", "t"));
    }
}
