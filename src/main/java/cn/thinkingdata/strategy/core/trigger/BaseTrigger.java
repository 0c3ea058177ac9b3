/*
 * Turns a trigger's JSON config into rules and answers whether incoming events match it. The
 * constructor builds the time cycle and then calls parseEvents, which records each listed event
 * name and adds one rule group per event to activationRules. Each group holds a name check,
 * optional property filters and a calculation rule. Subclasses hook in through onEventParsed or by
 * overriding parseEvents. matchesEvent checks names only. The relation-property helpers compare or
 * copy the columns returned by getRelationProps, which is empty here, so those checks pass
 * trivially unless a subclass supplies a list.
 */
package cn.thinkingdata.strategy.core.trigger;

import android.text.TextUtils;
import android.util.Pair;

import cn.thinkingdata.strategy.core.period.ITimeCycle;
import cn.thinkingdata.strategy.core.period.PeriodLimitFactory;
import cn.thinkingdata.strategy.core.task.StrategyTask;
import cn.thinkingdata.strategy.core.trigger.entity.RelationProp;
import cn.thinkingdata.strategy.rules.api.Facts;
import cn.thinkingdata.strategy.rules.api.Rule;
import cn.thinkingdata.strategy.rules.filters.contition.EQRule;
import cn.thinkingdata.strategy.rules.filters.factory.RuleFactory;
import cn.thinkingdata.strategy.rules.support.composite.ActivationRuleGroup;
import cn.thinkingdata.strategy.rules.support.composite.CompositeRule;
import cn.thinkingdata.strategy.rules.support.composite.UnitRuleGroup;
import cn.thinkingdata.strategy.utils.CommonUtils;
import cn.thinkingdata.strategy.utils.StrategyLogger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseTrigger implements TimedTrigger {

    /**
     * Filled by parseEvents in config order with no checks, so it may hold duplicates or empty
     * names from entries that lack "eventName".
     */
    public final ArrayList eventNames = new ArrayList();
    /**
     * Never filled here; only subclasses add to it.
     */
    public final ArrayList blackListEvents = new ArrayList();
    public final ActivationRuleGroup activationRules;
    public final ITimeCycle timeCycle;
    public final StrategyTask task;
    public final int triggerId;
    public final String userId;

    /**
     * Default of -1 for triggers that have no window gap; subclasses override it to report one.
     */
    public int getWindowGap() {
        return -1;
    }

    public List getExtraFilters() {
        return null;
    }

    /**
     * activationRules and timeCycle are set before parseEvents because parseEvents adds to
     * activationRules. parseEvents runs from this constructor, so a subclass override executes
     * before the subclass's own field initializers. Any field it assigns must therefore have no
     * initializer, or that initializer would overwrite the value afterwards.
     */
    public BaseTrigger(StrategyTask task, JSONObject triggerJson, int triggerId) {
        this.task = task;
        this.userId = task.userId;
        this.triggerId = triggerId;
        activationRules = new ActivationRuleGroup();
        timeCycle = PeriodLimitFactory.createTriggerTimeCycle(triggerJson, task.tzOffset);
        // A malformed config is only logged. Groups added before the failure stay, so the trigger
        // may hold only some of its events.
        try {
            parseEvents(triggerJson);
        } catch (Exception e) {
            StrategyLogger.logError(e);
        }
    }

    /**
     * Empty by default, so matchRelationProps returns true and extractRelationProps yields an
     * empty object.
     */
    public ArrayList getRelationProps() {
        return new ArrayList();
    }

    public void parseEvents(JSONObject triggerJson) throws JSONException {
        JSONArray eventArray = triggerJson.optJSONArray("events");
        if (eventArray != null) {
            for (int i = 0; i < eventArray.length(); i++) {
                JSONObject singleEvent = eventArray.optJSONObject(i);
                if (singleEvent == null) continue;
                String eventName = singleEvent.optString("eventName");
                // The name is recorded before the calculation rule is built. An event whose rule
                // comes back null still matches by name in matchesEvent but adds no group to
                // activationRules.
                eventNames.add(eventName);
                // Runs before RuleFactory.createAnalyticsRule receives this trigger, so anything a
                // subclass records here is already in place when the factory gets it.
                onEventParsed(singleEvent);
                Object calculateRule = RuleFactory.createAnalyticsRule(singleEvent, this);
                if (calculateRule == null) continue;
                UnitRuleGroup unitRuleGroup = new UnitRuleGroup();
                int logicRelation = singleEvent.optInt("relation");
                JSONArray singleFilters = singleEvent.optJSONArray("filts");
                // "relation" reads as 0 when absent. A null result means the group gets no filter
                // rule.
                CompositeRule singleFilterRule = CommonUtils.parseCompound(logicRelation, singleFilters, task.tzOffset);
                // Each group is built in a fixed order: the name rule, then the filters if any,
                // then the calculation rule.
                unitRuleGroup.addRule(CommonUtils.buildEventNameRule(eventName));
                if (singleFilterRule != null) {
                    unitRuleGroup.addRule(singleFilterRule);
                }
                unitRuleGroup.addRule(calculateRule);
                activationRules.addRule(unitRuleGroup);
            }
        }
    }

    public void onEventParsed(JSONObject singleEvent) {
    }

    @Override
    public boolean matchesEvent(String eventName) {
        return eventNames.contains(eventName);
    }

    /**
     * Entries that are not objects, or that lack columnName or columnType, are skipped. A missing
     * array yields an empty list, never null.
     */
    public static ArrayList parseRelationProps(JSONObject triggerJson) {
        JSONArray relationProps = triggerJson.optJSONArray("relationProps");
        ArrayList relationPropsList = new ArrayList();
        if (relationProps != null) {
            for (int i = 0; i < relationProps.length(); ++i) {
                JSONObject relationProp = relationProps.optJSONObject(i);
                if (relationProp != null) {
                    String columnName = relationProp.optString("columnName");
                    String columnType = relationProp.optString("columnType");
                    if (!TextUtils.isEmpty(columnName) && !TextUtils.isEmpty(columnType)) {
                        RelationProp prop = new RelationProp();
                        prop.columnName = columnName;
                        prop.columnType = columnType;
                        relationPropsList.add(prop);
                    }
                }
            }
        }
        return relationPropsList;
    }

    /**
     * Compares a stored properties JSON string against eventProps on each relation column. It
     * returns true when there are no relation props, or when both the string and eventProps are
     * empty. Otherwise the string must parse and hold exactly as many keys as eventProps, or the
     * result is false.
     */
    public final boolean matchRelationProps(String properties, JSONObject eventProps) {
        if (this.getRelationProps().isEmpty()) {
            return true;
        } else if (!TextUtils.isEmpty(properties) || eventProps.length() != 0) {
            try {
                // If the string is empty while eventProps is not, parsing throws JSONException and
                // the method returns false.
                JSONObject eventPropsJsonObject = new JSONObject(properties);
                // Only the key counts are compared here, not the key names.
                if (eventProps.length() == eventPropsJsonObject.length()) {
                    UnitRuleGroup unitRuleGroup = new UnitRuleGroup();
                    Facts facts = new Facts();
                    Iterator propIterator = this.getRelationProps().iterator();

                    while (true) {
                        RelationProp relationProp;
                        String columnName;
                        JSONObject ruleJson;
                        // Each pass of the outer loop handles one relation prop, since both exits
                        // of this inner loop break. The method returns only once the iterator is
                        // exhausted.
                        while (true) {
                            if (!propIterator.hasNext()) {
                                StrategyLogger.logInfo("TriggerID：" + this.triggerId + "------start relation properties------");
                                // If every column was skipped, the group holds no rules and the
                                // result rests on how UnitRuleGroup evaluates an empty group.
                                boolean match = unitRuleGroup.evaluate(facts);
                                StrategyLogger.logInfo("TriggerID：" + this.triggerId + "------end relation properties------result is " + match);
                                return match;
                            }

                            relationProp = (RelationProp)propIterator.next();
                            ruleJson = new JSONObject();
                            Object ftv = eventProps.opt(columnName = relationProp.columnName);
                            // A column missing from eventProps adds neither a rule nor a fact, so
                            // it cannot cause a mismatch.
                            if (ftv == null) {
                                break;
                            }

                            // The expected value list "ftv" comes from the parsed string and the
                            // fact comes from eventProps. For column "level", stored {"level":3}
                            // against event {"level":3} gives the fact 3 checked against [3].
                            ruleJson.put("calcuSymbol", "C00");
                            ruleJson.put("columnName", columnName);
                            ruleJson.put("columnType", relationProp.columnType);
                            JSONArray ftvArray = new JSONArray();
                            ftvArray.put(eventPropsJsonObject.opt(relationProp.columnName));
                            ruleJson.put("ftv", ftvArray);
                            unitRuleGroup.addRule(new EQRule(ruleJson));
                            facts.put(columnName, ftv);
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                return false;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Copies each relation column found in facts into a JSON object, converting it by its declared
     * column type. It returns (true, object) on success. Any failed cast or parse aborts with
     * (false, null) and discards what was gathered. Columns with no fact are skipped, so having no
     * relation props gives (true, {}).
     */
    public final Pair extractRelationProps(Facts facts) {
        JSONObject eventProperties = new JSONObject();
        Iterator propIterator = this.getRelationProps().iterator();

        while(true) {
            RelationProp relationProp;
            Object value;
            do {
                if (!propIterator.hasNext()) {
                    return new Pair(true, eventProperties);
                }

                relationProp = (RelationProp)propIterator.next();
            } while((value = facts.get(relationProp.columnName)) == null);

            try {
                String columnType = relationProp.columnType;
                // An unknown type falls to the default branch, which stores the value unchanged.
                switch(columnType) {
                    case "varchar":
                    case "timestamp":
                        // varchar and timestamp values must already be Strings. A Long here throws
                        // ClassCastException and the whole call returns (false, null).
                        eventProperties.put(relationProp.columnName, (String)value);
                        break;
                    case "integer":
                        // Numeric types parse the value's text, so "42" and 42 both give 42. "4.2"
                        // throws NumberFormatException and fails the call.
                        eventProperties.put(relationProp.columnName, Integer.parseInt(value.toString()));
                        break;
                    case "bigint":
                        eventProperties.put(relationProp.columnName, Long.parseLong(value.toString()));
                        break;
                    case "double":
                        eventProperties.put(relationProp.columnName, Double.parseDouble(value.toString()));
                        break;
                    case "decimal":
                        // decimal values are cast rather than parsed, so they must already be
                        // BigDecimal instances.
                        eventProperties.put(relationProp.columnName, (BigDecimal)value);
                        break;
                    default:
                        eventProperties.put(relationProp.columnName, value);
                }
            } catch (Exception e) {
                return new Pair(false, null);
            }
        }
    }
}
