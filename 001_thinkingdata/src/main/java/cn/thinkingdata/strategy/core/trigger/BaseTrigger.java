/*
 * Base for event triggers. From one trigger JSON object it records the related event names, builds
 * one activation rule per event that has an analytics rule, and parses an optional period rule.
 * Each activation rule is a UnitRuleGroup holding, in order, an equality rule on the event name,
 * the optional property-filter group and the analytics rule from RuleFactory. accepts looks only
 * at eventNames. Subclasses adjust behaviour through onEventParsed, getThreshold, getFilterProps
 * and isCurrent. isCurrent supplies the relation properties that matchRelation compares and
 * collectRelationProps extracts.
 */
package cn.thinkingdata.strategy.core.trigger;

import android.text.TextUtils;
import android.util.Pair;

import cn.thinkingdata.strategy.core.period.CurrentPeriod;
import cn.thinkingdata.strategy.core.period.CyclePeriod;
import cn.thinkingdata.strategy.core.period.FixedPeriod;
import cn.thinkingdata.strategy.core.period.MonthPeriod;
import cn.thinkingdata.strategy.core.period.Period;
import cn.thinkingdata.strategy.core.period.PeriodConfig;
import cn.thinkingdata.strategy.core.period.PeriodSpec;
import cn.thinkingdata.strategy.core.period.WeekPeriod;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.core.trigger.entity.RelationProp;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.rules.filters.contition.EQRule;
import cn.thinkingdata.strategy.rules.filters.factory.RuleFactory;
import cn.thinkingdata.strategy.rules.support.composite.ActivationRuleGroup;
import cn.thinkingdata.strategy.rules.support.composite.CompositeRule;
import cn.thinkingdata.strategy.rules.support.composite.UnitRuleGroup;
import cn.thinkingdata.strategy.utils.StrategyLogger;
import cn.thinkingdata.strategy.utils.RuleUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 策略触发处理器
 */
public abstract class BaseTrigger implements Trigger {
    // 所属任务.
    public final Task mTask;
    // 目标用户ID.
    public final String mCheUid;
    // 触发类型.
    public final int triggerType;
    // 激活规则组.
    public final ActivationRuleGroup activationRules;
    // 关联事件.
    public final ArrayList<String> eventNames = new ArrayList<>();
    // 关联属性.
    public final ArrayList<RelationProp> relationProps = new ArrayList<>();
    // 固定周期.
    public final Period periodRule;

    /**
     * periodRule is parsed before events. parseEvents calls the overridable onEventParsed from
     * this base constructor, so a subclass's own field initialisers have not run yet when that
     * hook fires. A parse error is logged and leaves eventNames and activationRules only partly
     * filled.
     */
    public BaseTrigger(Task task, JSONObject jsonObject, int triggerType) {
        this.mTask = task;
        this.mCheUid = task.clientUid;
        this.triggerType = triggerType;
        this.activationRules = new ActivationRuleGroup();
        this.periodRule = parsePeriodRule(task.tzOffset, jsonObject);
        try {
            this.parseEvents(jsonObject);
        } catch (Exception e) {
            StrategyLogger.logError(e);
        }
    }

    /**
     * 解析固定周期.
     *
     * @param tzOffset   时区偏移量.
     * @param jsonObject 触发配置.
     */
    private Period parsePeriodRule(double tzOffset, JSONObject jsonObject) {
        // Returns null for a missing or unknown periodTimeSymbol and for any exception during
        // construction, so callers must allow a null periodRule.
        Period periodRule;
        try {
            // 开始时间.
            final String startTime = jsonObject.optString("periodStart");
            // 结束时间.
            final String endTime = jsonObject.optString("periodEnd");
            // 周期配置.
            PeriodSpec span = new PeriodSpec();
            span.startTime = startTime;
            span.endTime = endTime;
            span.tzOffset = tzOffset;
            span.dateFormat = "yyyy-MM-dd HH:mm:ss";
            // The symbol picks the period type: TS01 is a daily cycle (unit 1), TS03 is weekly
            // (unit 2) and TS04 is monthly (unit 3), each with count 1. Week and month periods
            // take their start day from startDay, and only the day and week configs are passed
            // dayStartTime.
            switch (jsonObject.optString("periodTimeSymbol")) {
                case "TS01":
                    final PeriodConfig dayConfig = new PeriodConfig();
                    dayConfig.unit = 1;
                    dayConfig.count = 1;
                    RuleUtils.parsePeriod(jsonObject.optString("dayStartTime"), dayConfig);
                    periodRule = new CyclePeriod(span, dayConfig); // 天
                    break;
                case "TS02":
                    periodRule = new FixedPeriod(span); // 固定
                    break;
                case "TS03":
                    final PeriodConfig weekConfig = new PeriodConfig();
                    weekConfig.unit = 2;
                    weekConfig.day = jsonObject.optInt("startDay");
                    weekConfig.count = 1;
                    RuleUtils.parsePeriod(jsonObject.optString("dayStartTime"), weekConfig);
                    periodRule = new WeekPeriod(span, weekConfig); // 周
                    break;
                case "TS04":
                    final PeriodConfig monthConfig = new PeriodConfig();
                    monthConfig.unit = 3;
                    monthConfig.day = jsonObject.optInt("startDay");
                    monthConfig.count = 1;
                    periodRule = new MonthPeriod(span, monthConfig); // 月
                    break;
                case "TS05":
                    periodRule = new CurrentPeriod(span); //  触发前多久
                    break;
                default:
                    periodRule = null;
            }
        } catch (Exception e) {
            periodRule = null;
            e.printStackTrace();
        }
        return periodRule;
    }

    /**
     * 加载任务触发条件.
     *
     * @param jsonObject 任务配置.
     */
    public void parseEvents(JSONObject jsonObject) {
        // 关联事件数组.
        JSONArray events = jsonObject.optJSONArray("events");
        // A missing events array leaves both lists empty; entries that are not JSON objects are
        // skipped.
        if (events != null) {
            for (int i = 0; i < events.length(); i++) {
                JSONObject jsonOb = events.optJSONObject(i);
                if (jsonOb != null) {
                    String eventName = jsonOb.optString("eventName");
                    // The name is recorded even when no analytics rule is built, so accepts can
                    // admit an event that adds no activation rule.
                    eventNames.add(eventName);
                    // Runs before the rules are built, so a subclass can capture per-event
                    // settings that RuleFactory may read through this trigger.
                    onEventParsed(jsonOb);
                    CompositeRule analyticsRule = RuleFactory.createAnalyticsRule(jsonOb, this);
                    if (analyticsRule != null) {
                        final CompositeRule analysisRule = new UnitRuleGroup();
                        // 筛选属性组.
                        CompositeRule propsRule = RuleUtils.buildRuleGroup(jsonOb.optInt("relation"),
                                jsonOb.optJSONArray("filts"), mTask.tzOffset);

                        // Rules are added in a fixed order: the event-name equality rule, then the
                        // optional property filters, then the analytics rule.
                        analysisRule.addRule(RuleUtils.createEqRule(eventName));
                        if (propsRule != null) {
                            analysisRule.addRule(propsRule);
                        }
                        analysisRule.addRule(analyticsRule);
                        activationRules.addRule(analysisRule);
                    }
                }
            }
        }
    }

    /**
     * Keeps only entries whose columnName and columnType are both non-empty. The result is a new
     * list, empty rather than null when nothing qualifies, and it is not written into this
     * instance's relationProps.
     */
    public static ArrayList<RelationProp> parseRelationProps(JSONObject jsonObject) {
        // 关联属性.
        JSONArray relations = jsonObject.optJSONArray("relationProps");
        ArrayList<RelationProp> relationProps = new ArrayList<>();
        if (relations != null) {
            for (int i = 0; i < relations.length(); i++) {
                JSONObject jsonOb = relations.optJSONObject(i);
                if (jsonOb != null) {
                    String columnName = jsonOb.optString("columnName");
                    String columnType = jsonOb.optString("columnType");
                    if (!TextUtils.isEmpty(columnName) && !TextUtils.isEmpty(columnType)) {
                        RelationProp relationProp = new RelationProp();
                        relationProp.columnName = columnName;
                        relationProp.columnType = columnType;
                        relationProps.add(relationProp);
                    }
                }
            }
        }
        return relationProps;
    }


    /**
     * 解析每个关联事件时调用，子类可重写
     */
    public void onEventParsed(JSONObject eventJsonb) {

    }

    /**
     * Default hooks: a threshold of -1 and no filter properties.
     */
    public int getThreshold() {
        return -1;
    }

    public List<RelationProp> getFilterProps() {
        return null;
    }

    /**
     * The default returns a new empty list, which makes matchRelation always true and
     * collectRelationProps return an empty object.
     */
    public ArrayList<RelationProp> isCurrent() {
        return new ArrayList<>();
    }

    @Override
    public boolean accepts(String event) {
        return eventNames.contains(event);
    }

    /**
     * 判断事件触发时的关联事件属性值是否匹配
     *
     * @param relation 属性规则。
     * @param props    触发事件的属性。
     */
    public final boolean matchRelation(String relation, JSONObject props) {
        // relation is a JSON string of expected values and props holds the event's actual values.
        // With relation {"level":3}, props {"level":3} and one integer relation prop "level", the
        // key counts match (1 == 1), one EQRule (symbol C00, ftv [3]) is added, the context gets
        // level=3, and the result is rule.evaluate. A count mismatch, or relation being empty or
        // malformed while props is not empty, returns false.
        if (isCurrent().isEmpty()) return true;
        if (TextUtils.isEmpty(relation) && props.length() == 0) return true;
        boolean flag = false;
        try {
            final JSONObject relationJsonb = new JSONObject(relation);
            if (props.length() == relationJsonb.length()) {
                UnitRuleGroup rule = new UnitRuleGroup();
                RuleContext context = new RuleContext();
                for (RelationProp relationProp : isCurrent()) {
                    JSONObject jsonObject = new JSONObject();
                    String key = relationProp.columnName;
                    Object value = props.opt(key);
                    // Relation properties missing from props add neither a rule nor a context
                    // entry.
                    if (value == null) continue;
                    jsonObject.put("calcuSymbol", "C00");
                    jsonObject.put("columnName", key);
                    jsonObject.put("columnType", relationProp.columnType);
                    final JSONArray ftvArray = new JSONArray();
                    ftvArray.put(relationJsonb.opt(key));
                    jsonObject.put("ftv", ftvArray);
                    rule.addRule((new EQRule(jsonObject)));
                    context.put(key, value);
                }
                StrategyLogger.logInfo("TriggerID：" + triggerType + "------start relation properties------");
                flag = rule.evaluate(context);
                StrategyLogger.logInfo("TriggerID：" + triggerType + "------end relation properties------" + "result is " + flag);
            }
        } catch (JSONException ignored) {
        }
        return flag;
    }

    /**
     * 收集事件触发时的关联属性值
     *
     * @param context 上下文。
     */
    public final Pair<Boolean, JSONObject> collectRelationProps(RuleContext context) {
        // Each value is converted by its column type. varchar and timestamp values are cast to
        // String and decimal values to BigDecimal; integer, bigint and double values are parsed
        // from their text. For example, "12" in an integer column becomes 12, while "1.5" makes
        // parseInt throw. Any such failure returns (false, null) and discards values already
        // collected. Properties absent from the context are skipped.
        JSONObject jsonObject = new JSONObject();
        for (RelationProp relationProp : isCurrent()) {
            Object value = context.get(relationProp.columnName);
            if (value == null) continue;
            try {
                switch (relationProp.columnType) {
                    case "varchar":
                    case "timestamp":
                        String columnValue = (String) value;
                        jsonObject.put(relationProp.columnName, columnValue);
                        break;
                    case "integer":
                        int integerValue = Integer.parseInt(value.toString());
                        jsonObject.put(relationProp.columnName, integerValue);
                        break;
                    case "bigint":
                        long longValue = Long.parseLong(value.toString());
                        jsonObject.put(relationProp.columnName, longValue);
                        break;
                    case "double":
                        double doubleValue = Double.parseDouble(value.toString());
                        jsonObject.put(relationProp.columnName, doubleValue);
                        break;
                    case "decimal":
                        BigDecimal decimalValue = (BigDecimal) value;
                        jsonObject.put(relationProp.columnName, decimalValue);
                        break;
                    default:
                        jsonObject.put(relationProp.columnName, value);
                        break;
                }
            } catch (Exception e) {
                return new Pair<>(false, null);
            }
        }
        return new Pair<>(true, jsonObject);
    }
}
