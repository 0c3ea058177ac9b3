/*
 * Tests a property that holds a list of row objects against nested filters. executeWhen converts
 * the value into one Facts per row. It strips the parent prefix from each sub-filter's column
 * name, so "items.price" reads "price" within a row. It then builds a composite rule from the
 * filts array, joined by relation, and calls isRowTypeCondition. This class passes when any row
 * matches; subclasses override isRowTypeCondition for the all-rows and no-row variants.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.Action;
import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.annotation.Rule;
import cn.thinkingdata.strategy.rules.api.Facts;
import cn.thinkingdata.strategy.rules.support.composite.CompositeRule;
import cn.thinkingdata.strategy.utils.CommonUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 功能说明:存在对象满足
 */
@Rule(name = "C22", description = "存在对象满足")
public class ARRAY_ROW_EXIST_INCLUDERule extends PropertiesRule {

    /**
     * Passed to parseCompound so time-based sub-filters use the same offset.
     */
    private final double zoneOffset;

    public ARRAY_ROW_EXIST_INCLUDERule(JSONObject jsonObject, double zoneOffset) {
        super(jsonObject);
        this.zoneOffset = zoneOffset;
    }

    @Condition
    public boolean when(Facts facts) {
        return isCondition(facts);
    }

    @Override
    public boolean executeWhen(Object fact, Facts facts) {
        // Only array_row columns are handled; other types never match.
        if ("array_row".equals(columnType)) {
            List<Facts> rows = CommonUtils.getFactList(fact);
            // Missing filts means there are no sub-filters to build, so the rule fails.
            JSONArray jsonArray = ruleJson.optJSONArray("filts");
            if (jsonArray == null) {
                return false;
            }
            try {
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject subCompositeRuleObject = jsonArray.optJSONObject(i);
                        if (subCompositeRuleObject != null) {
                            //改变subCompositeRuleObject对象结构
                            JSONArray subFilts = subCompositeRuleObject.optJSONArray("filts");
                            if (subFilts != null && subFilts.length() > 0) {
                                for (int t = 0; t < subFilts.length(); t++) {
                                    JSONObject anObject = subFilts.optJSONObject(t);
                                    if (anObject != null) {
                                        //将原对象的columnName去掉前缀
                                        String columnName = anObject.optString("columnName");
                                        if (columnName.contains(".")) {
                                            // Example: "items.price" becomes "price", while
                                            // "a.b.c" splits into three parts and keeps its full
                                            // name.
                                            String[] subColumn = columnName.split("\\.");
                                            //将columnName前面的前缀去掉
                                            if (subColumn.length == 2) {
                                                anObject.put("columnName", subColumn[1]);
                                            }
                                        }
                                    }

                                }
                            }
                        }

                    }

                    // relation is read from the top-level rule and decides how the sub-filter
                    // groups combine.
                    CompositeRule subCompositeRule = CommonUtils.parseCompound(ruleJson.optInt("relation"), jsonArray, zoneOffset);
                    // The outer "#zone_offset" fact is copied into each row so the sub-filters see
                    // the same zone.
                    return isRowTypeCondition(subCompositeRule, rows, facts.get("#zone_offset"));
                } else {
                    return false;
                }
            } catch (Exception e) {
                // Any error while rewriting or evaluating counts as no match.
                e.printStackTrace();
                return false;
            }

        }
        return false;
    }


    public boolean isRowTypeCondition(CompositeRule subCompositeRule, List<Facts> rows, Object zone_offset) {
        if (subCompositeRule == null) {
            return false;
        }
        // Stops at the first matching row; an empty row list returns false.
        for (Facts rowFacts : rows) {
            rowFacts.put("#zone_offset", zone_offset);
            boolean matched = subCompositeRule.evaluate(rowFacts);
            if (matched) {
                return true;
            }
        }
        return false;
    }


    @Action
    public void then(Facts facts) {

    }
}
