/*
 * Tests the filter rules that CommonUtils.parseCompound builds, run against a purchase event that
 * jsonToFacts turns into facts. Most cases build a one-condition filter on property v from a
 * calcuSymbol, a columnType and an ftv operand array. Each then checks a value that must pass and
 * a value that must fail. Groups, array-of-row conditions and relative times have their own tests.
 * The event's fixed time and zone offset 8 are what relative C14 conditions count from.
 */
package cn.thinkingdata.strategy.rules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.thinkingdata.core.utils.TimeUtil;
import cn.thinkingdata.strategy.rules.support.composite.CompositeRule;
import cn.thinkingdata.strategy.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FilterRulesTest {

    /**
     * Wraps the properties in a track event with a fixed time and zone offset 8, the same offset
     * that parseCompound and daysAgo use.
     */
    static JSONObject event(JSONObject properties) throws Exception {
        return new JSONObject("{\"#type\":\"track\",\"#event_name\":\"purchase\",\"#zone_offset\":8,"
                + "\"#time\":\"2024-05-01 10:00:00.000\"}").put("properties", properties);
    }

    /**
     * Relation 1 needs all conditions and 0 needs any of them, as the group test shows.
     */
    static boolean matches(int relation, String filters, JSONObject properties) throws Exception {
        CompositeRule rule = CommonUtils.parseCompound(relation, new JSONArray(filters), 8);
        return rule.evaluate(CommonUtils.jsonToFacts(event(properties)));
    }

    /** One condition on the property "v", which the event lacks when value is null. */
    static boolean matches(String symbol, String type, String ftv, Object value, String... extra) throws Exception {
        JSONObject filter = new JSONObject().put("calcuSymbol", symbol).put("columnName", "v")
                .put("columnType", type).put("ftv", new JSONArray(ftv));
        // extra holds key and value pairs added to the filter, so its length must be even.
        for (int i = 0; i < extra.length; i += 2) {
            filter.put(extra[i], extra[i + 1]);
        }
        JSONObject properties = new JSONObject();
        if (value != null) {
            properties.put("v", value);
        }
        return matches(1, new JSONArray().put(filter).toString(), properties);
    }

    static void expect(String symbol, String type, String ftv, Object passing, Object failing, String... extra) throws Exception {
        assertTrue(symbol + " " + type + " on " + passing, matches(symbol, type, ftv, passing, extra));
        assertFalse(symbol + " " + type + " on " + failing, matches(symbol, type, ftv, failing, extra));
    }

    static String daysAgo(int days) {
        // Formats now minus the given days at offset 8; multiplying by 86400000L keeps the product
        // a long.
        return TimeUtil.formatDate(new Date(System.currentTimeMillis() - days * 86400000L), "yyyy-MM-dd HH:mm:ss", TimeUtil.getTimeZone(8));
    }

    @Test
    public void groupsNeedAllOrAnyOfTheirConditions() throws Exception {
        // item must equal sword, and an inner group with relation 0 needs price above 10 or vip
        // true.
        String filters = "[{\"calcuSymbol\":\"C00\",\"columnName\":\"item\",\"columnType\":\"varchar\",\"ftv\":[\"sword\"]},"
                + "{\"filterType\":\"COMPOUND\",\"relation\":0,\"filts\":["
                + "{\"calcuSymbol\":\"C03\",\"columnName\":\"price\",\"columnType\":\"double\",\"ftv\":[10]},"
                + "{\"calcuSymbol\":\"C09\",\"columnName\":\"vip\",\"columnType\":\"boolean\",\"ftv\":[]}]}]";
        // The key Item still matches the column item, so property names are matched regardless of
        // case.
        assertTrue(matches(1, filters, new JSONObject("{\"Item\":\"sword\",\"price\":12.5}")));
        assertTrue(matches(1, filters, new JSONObject("{\"item\":\"sword\",\"price\":9,\"vip\":true}")));
        assertFalse(matches(1, filters, new JSONObject("{\"item\":\"sword\",\"price\":9}")));
        assertFalse(matches(1, filters, new JSONObject("{\"item\":\"shield\",\"price\":12.5}")));
        // With relation 0 at the top, the inner group passing is enough even though the item
        // fails.
        assertTrue(matches(0, filters, new JSONObject("{\"item\":\"shield\",\"price\":12.5}")));
    }

    @Test
    public void comparisonsFollowTheColumnType() throws Exception {
        // ftv operands are read as the column type, so "7" matches 7 and "1.5" matches BigDecimal
        // 1.50 whatever its scale.
        expect("C00", "varchar", "[\"a\",\"b\"]", "b", "c");
        expect("C00", "integer", "[\"7\"]", 7, 8);
        expect("C00", "bigint", "[\"9000000000\"]", 9000000000L, 1);
        expect("C00", "double", "[\"1.5\"]", 1.5, 1.6);
        expect("C00", "decimal", "[\"1.5\"]", new BigDecimal("1.50"), new BigDecimal("2"));
        expect("C00", "boolean", "[true]", true, false);
        expect("C00", "timestamp", "[\"2024-05-01 10:00:00\"]", "2024-05-01 10:00:00", "2024-05-01 10:00:01");
        expect("C01", "varchar", "[\"a\"]", "b", "a");
        expect("C01", "decimal", "[\"2\"]", new BigDecimal("1"), new BigDecimal("2.0"));
        // Against 7, C02 passes 6 and fails 7, while C020 passes 7 and fails 8. Against 1.5, C03
        // passes 1.6 but fails 1.5, while C030 passes 1.5.
        expect("C02", "integer", "[\"7\"]", 6, 7);
        expect("C020", "bigint", "[\"7\"]", 7L, 8L);
        expect("C020", "timestamp", "[\"2024-05-01 10:00:00\"]", "2024-05-01 09:00:00", "2024-05-01 11:00:00");
        expect("C03", "double", "[\"1.5\"]", 1.6, 1.5);
        expect("C030", "decimal", "[\"1.5\"]", new BigDecimal("1.5"), new BigDecimal("1.4"));
        expect("C030", "timestamp", "[\"2024-05-01 10:00:00\"]", "2024-05-01 10:00:00", "2024-05-01 09:59:59");
        // C06 keeps its upper bound: 20 passes and 21 fails.
        expect("C06", "integer", "[\"10\",\"20\"]", 20, 21);
        expect("C06", "timestamp", "[\"2024-05-01 00:00:00\",\"2024-05-02 00:00:00\"]", "2024-05-01 12:00:00", "2024-05-03 00:00:00");
    }

    @Test
    public void textBooleanAndPresenceConditions() throws Exception {
        // C04 passes when v is present and C05 when it is absent. C07 and C08 are case-sensitive
        // opposites on containing World.
        expect("C04", "varchar", "[]", "x", null);
        expect("C05", "varchar", "[]", null, "x");
        expect("C07", "varchar", "[\"World\"]", "Hello World", "hello world");
        expect("C08", "varchar", "[\"World\"]", "hello world", "Hello World");
        expect("C09", "boolean", "[]", true, false);
        expect("C10", "boolean", "[]", false, true);
        // The regex ^a\d+$ needs escaping for both Java and JSON; C11 passes a12, and C12 passes
        // b12.
        expect("C11", "varchar", "[\"^a\\\\d+$\"]", "a12", "b12");
        expect("C12", "varchar", "[\"^a\\\\d+$\"]", "b12", "a12");
    }

    @Test
    public void arrayConditions() throws Exception {
        expect("C15", "array(varchar)", "[\"x\"]", new JSONArray("[\"x\",\"y\"]"), new JSONArray("[\"y\"]"));
        expect("C16", "array(varchar)", "[\"x\"]", new JSONArray("[\"y\"]"), new JSONArray("[\"x\",\"y\"]"));
        // C17 takes an index, a symbol and operands: index 2 reads the second element, so a,b
        // passes and b,a fails; index -1 reads the last element.
        expect("C17", "array(varchar)", "[\"2\",\"C00\",\"[\\\"b\\\"]\"]", new JSONArray("[\"a\",\"b\"]"), new JSONArray("[\"b\",\"a\"]"));
        expect("C17", "array(varchar)", "[\"-1\",\"C00\",\"[\\\"a\\\"]\"]", new JSONArray("[\"b\",\"a\"]"), new JSONArray("[\"b\"]"));
        // C18 passes when the array is absent and C19 when it is present.
        expect("C18", "array(varchar)", "[]", null, new JSONArray("[\"a\"]"));
        expect("C19", "array(varchar)", "[]", new JSONArray("[\"a\"]"), null);
    }

    @Test
    public void arrayRowConditionsCheckTheRowsObjects() throws Exception {
        // The row condition is price above 10, on items.price.
        String rows = "\"filts\":[{\"filterType\":\"COMPOUND\",\"relation\":1,\"filts\":"
                + "[{\"calcuSymbol\":\"C03\",\"columnName\":\"items.price\",\"columnType\":\"double\",\"ftv\":[10]}]}]";
        String[] symbols = {"C22", "C23", "C24"};
        // For C22, C23 and C24 the pairs show any row above 10, no row above 10, and every row
        // above 10.
        String[][] cases = {{"[{\"price\":5},{\"price\":20}]", "[{\"price\":5}]"},
                {"[{\"price\":5}]", "[{\"price\":5},{\"price\":20}]"},
                {"[{\"price\":20},{\"price\":30}]", "[{\"price\":5},{\"price\":20}]"}};
        for (int i = 0; i < symbols.length; i++) {
            String filters = "[{\"calcuSymbol\":\"" + symbols[i] + "\",\"columnName\":\"items\",\"columnType\":\"array_row\",\"ftv\":[],\"relation\":1," + rows + "}]";
            assertTrue(symbols[i], matches(1, filters, new JSONObject().put("items", new JSONArray(cases[i][0]))));
            assertFalse(symbols[i], matches(1, filters, new JSONObject().put("items", new JSONArray(cases[i][1]))));
        }
        // A dotted column name becomes a condition on every row of the array.
        String dotted = "[{\"calcuSymbol\":\"C03\",\"columnName\":\"items.price\",\"columnType\":\"double\",\"ftv\":[10]}]";
        assertTrue(matches(1, dotted, new JSONObject().put("items", new JSONArray("[{\"price\":20}]"))));
        // One row at 5 fails the dotted condition even when another row is at 20.
        assertFalse(matches(1, dotted, new JSONObject().put("items", new JSONArray("[{\"price\":5},{\"price\":20}]"))));
    }

    @Test
    public void relativeTimeConditions() throws Exception {
        // C13 with -7 and -1, or with 2 alone, passes a time three days ago and fails today.
        expect("C13", "timestamp", "[\"-7\",\"-1\"]", daysAgo(3), daysAgo(0));
        expect("C13", "timestamp", "[\"2\"]", daysAgo(3), daysAgo(0));
        // C14 counts from the event time of 2024-05-01 10:00: range -1 to 1 DAY takes that evening
        // but not four days later, and that_day takes noon but not two days later.
        expect("C14", "timestamp", "[\"-1\",\"1\"]", "2024-05-01 20:00:00", "2024-05-05 00:00:00", "timeRelative", "range", "timeUnit", "DAY");
        expect("C14", "timestamp", "[]", "2024-05-01 12:00:00", "2024-05-03 01:00:00", "timeRelative", "that_day");
    }
}
