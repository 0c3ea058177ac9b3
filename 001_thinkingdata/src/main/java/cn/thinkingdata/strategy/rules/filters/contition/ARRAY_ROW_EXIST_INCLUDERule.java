/*
 * Tests an "array_row" property, a collection of objects, against the nested filters under "filts"
 * in `ruleJson`, passing when at least one row satisfies them. `executeWhen` turns the value into
 * one `RuleContext` per object. It shortens child column names from "array.field" to "field" so
 * they address keys inside each row, then builds a `CompositeRule` with the configured relation.
 * `isRowTypeCondition` then decides over the rows; the all and none subclasses override only that
 * method.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.RuleInfo;
import cn.thinkingdata.strategy.rules.annotation.RuleThen;
import cn.thinkingdata.strategy.rules.annotation.RuleWhen;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.rules.support.composite.CompositeRule;
import cn.thinkingdata.strategy.utils.RuleUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@RuleInfo(name = "C22", description = "存在对象满足")
public class ARRAY_ROW_EXIST_INCLUDERule extends PropertiesRule {

    /**
     * Offset used when building the nested rule group; each row instead gets the caller's
     * "#zone_offset".
     */
    private final double zoneOffset;

    public ARRAY_ROW_EXIST_INCLUDERule(JSONObject jsonObject, double zoneOffset) {
        super(jsonObject);
        this.zoneOffset = zoneOffset;
    }


    @RuleWhen
    public boolean when(RuleContext data) {
        return isCondition(data);
    }

    @Override
    public boolean executeWhen(Object value, RuleContext data) {
        if ("array_row".equals(this.columnType)) {
            // Accepts a JSONArray, List, JSONObject[] or a single JSONObject. Non-object elements
            // and null array entries are dropped, and any other value leaves the list empty.
            List<RuleContext> propertiesList = new ArrayList<>();
            if (value instanceof JSONArray) {
                JSONArray list = (JSONArray) value;
                for (int i = 0; i < list.length(); i++) {
                    Object obj = list.opt(i);
                    if (obj instanceof JSONObject) {
                        propertiesList.add(RuleUtils.toProperties((JSONObject) obj));
                    }
                }

            } else if (value instanceof List<?>) {
                List<?> list = (List<?>) value;
                for (Object obj : list) {
                    if (obj instanceof JSONObject) {
                        propertiesList.add(RuleUtils.toProperties((JSONObject) obj));
                    }
                }
            } else if (value instanceof JSONObject[]) {
                for (JSONObject obj : (JSONObject[]) value) {
                    if (obj != null) {
                        propertiesList.add(RuleUtils.toProperties(obj));
                    }
                }
            } else if (value instanceof JSONObject) {
                propertiesList.add(RuleUtils.toProperties((JSONObject) value));
            }

            // Missing or empty "filts" means there is nothing to test, so the rule fails.
            JSONArray filts = ruleJson.optJSONArray("filts");
            if (filts != null) {
                try {
                    if (filts.length() > 0) {
                        for (int i = 0; i < filts.length(); i++) {
                            JSONObject jsonObject = filts.optJSONObject(i);
                            if (jsonObject != null) {
                                JSONArray childFilts = jsonObject.optJSONArray("filts");
                                if (childFilts != null && childFilts.length() > 0) {
                                    for (int j = 0; j < childFilts.length(); j++) {
                                        JSONObject uruleJson = childFilts.optJSONObject(j);
                                        if (uruleJson != null) {
                                            String columnName = uruleJson.optString("columnName");
                                            // For example, "items.price" becomes "price"; names
                                            // with more than one dot stay unchanged. The edit is
                                            // made in `ruleJson` itself, so later calls find the
                                            // short names and leave them as they are.
                                            if (columnName.contains(".")) {
                                                String[] split = columnName.split("\\.");
                                                if (split.length == 2) {
                                                    uruleJson.put("columnName", split[1]);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        return false;
                    }
                    // The relation comes from "relation", with `optInt` giving 0 when it is
                    // absent.
                    CompositeRule ruleGroup = RuleUtils.buildRuleGroup(ruleJson.optInt("relation"), filts, zoneOffset);
                    // The caller's "#zone_offset" value, not this rule's field, is copied into
                    // every row.
                    return isRowTypeCondition(ruleGroup, propertiesList, data.get("#zone_offset"));
                } catch (Exception e) {
                    // Any exception while rewriting or building the group counts as "not met".
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * "Any row" semantics: the first row that passes gives true. An empty list or a null group
     * gives false.
     */
    public boolean isRowTypeCondition(CompositeRule compositeRule, List<RuleContext> propertiesList, Object zoneOffset) {
        if (compositeRule == null) {
            // ToDo 待提示 条件不正确
            return false;
        }
        for (RuleContext ruleContext : propertiesList) {
            // Set before evaluation so time-based child filters can read the offset from each row.
            ruleContext.put("#zone_offset", zoneOffset);
            if (compositeRule.evaluate(ruleContext))
                return true;
        }
        return false;
    }

    @RuleThen
    public void then(RuleContext data) {

    }

}
