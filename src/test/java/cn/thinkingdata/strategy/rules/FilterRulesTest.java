package cn.thinkingdata.strategy.rules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.thinkingdata.strategy.rules.support.composite.CompositeRule;
import cn.thinkingdata.strategy.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterRulesTest {

    static JSONObject event(String properties) throws Exception {
        return new JSONObject("{\"#type\":\"track\",\"#event_name\":\"purchase\",\"#zone_offset\":8,"
                + "\"#time\":\"2024-05-01 10:00:00.000\",\"properties\":" + properties + "}");
    }

    static boolean matches(int relation, String filters, String properties) throws Exception {
        CompositeRule rule = CommonUtils.parseCompound(relation, new JSONArray(filters), 8);
        return rule.evaluate(CommonUtils.jsonToFacts(event(properties)));
    }

    @Test
    public void allOfGroupNeedsEveryCondition() throws Exception {
        String filters = "[{\"calcuSymbol\":\"C00\",\"columnName\":\"item\",\"columnType\":\"varchar\",\"ftv\":[\"sword\"]},"
                + "{\"calcuSymbol\":\"C03\",\"columnName\":\"price\",\"columnType\":\"double\",\"ftv\":[10]}]";
        assertTrue(matches(1, filters, "{\"Item\":\"sword\",\"price\":12.5}"));
        assertFalse(matches(1, filters, "{\"item\":\"sword\",\"price\":9}"));
        assertTrue(matches(0, filters, "{\"item\":\"sword\",\"price\":9}"));
    }
}
