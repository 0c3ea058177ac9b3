/*
 * Counts how many times an event has occurred within the trigger's current time cycle, and fires
 * once that count reaches the target num. Each evaluation reads stored results from the strategy
 * database that share this rule's app, user, task and trigger. It sums those whose key and
 * relation properties match, then adds the current event's own contribution from getPropertyCount.
 * On a hit the matched rows are deleted; on a miss the current event is saved so later evaluations
 * count it. Subclasses change what one event contributes and how the total is compared by
 * overriding getPropertyCount, isMeetCondition and getQuota.
 */
package cn.thinkingdata.strategy.rules.filters.analytic;

import android.text.TextUtils;
import android.util.Pair;

import cn.thinkingdata.strategy.core.period.ITimeCycle;
import cn.thinkingdata.strategy.core.trigger.BaseTrigger;
import cn.thinkingdata.strategy.rules.annotation.Action;
import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.annotation.Rule;
import cn.thinkingdata.strategy.rules.api.Facts;
import cn.thinkingdata.strategy.storage.db.StrategyDataBaseHelper;
import cn.thinkingdata.strategy.storage.db.TriggerResultInfo;
import cn.thinkingdata.strategy.utils.CommonUtils;
import cn.thinkingdata.strategy.utils.StrategyLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@Rule(name = "A200",description = "总次数")
public class EventCountRule extends AbstractCountRule {

    public EventCountRule(JSONObject jsonObject, BaseTrigger trigger){
        super(jsonObject, trigger);
    }

    @Condition
    public boolean when(Facts facts){
        try {
            // 获取周期对象
            ITimeCycle timeCycle = triggerRule.getTimeCycle();
            // Without a cycle there is no window to count within, so the rule never fires.
            if (timeCycle == null) {
                return false;
            }
            // 匹配关联 Property 与当前 Property 是否一致
            Pair<Boolean, JSONObject> relationPropsResult = triggerRule.extractRelationProps(facts);
            // first tells whether the event's relation properties match; second holds the
            // extracted properties, used both to match stored rows and to save this event.
            if (!relationPropsResult.first) {
                return false;
            }

            // 根据周期获取执行的周期的时间段
            Pair<Long, Long> currentPeriod = timeCycle.getCurrentTimeCycle();
            // Only the identity fields are set here; key, result and relationProperties are filled
            // in later, and only when the row is saved.
            TriggerResultInfo queryFilter = new TriggerResultInfo();
            queryFilter.appId = triggerRule.task.appId;
            queryFilter.userId = triggerRule.userId;
            queryFilter.taskId = triggerRule.task.taskId;
            queryFilter.triggerId = triggerRule.triggerId;

            StrategyLogger.logInfo("EventName："+ eventName +" Start ："+ CommonUtils.getLogFormatTime(currentPeriod.first)+
                    " End ："+ CommonUtils.getLogFormatTime(currentPeriod.second));

            // 查询周期内触发的事件
            List<TriggerResultInfo> triggerResultList = StrategyDataBaseHelper.getHelper()
                    .getTriggerResultList(queryFilter,currentPeriod.first, currentPeriod.second);
            // 获取当前事件的触发次数
            Pair<Double, List<String>> currentEventCount = getEventCount(triggerResultList, relationPropsResult.second);
            // 获取属性的值 val
            double valCount = getPropertyCount(facts);
            // Double.MIN_VALUE is the marker subclasses return when no usable value exists; such
            // an event is neither counted nor stored.
            if(valCount == Double.MIN_VALUE){
                return false;
            }

            double triggerCount = currentEventCount.first;
            // 是否在周期区间内
            boolean withInPeriod = triggerRule.timeCycle != null && triggerRule.timeCycle.isWithInPeriod();
            // Example: 2 stored events plus this one with valCount 1 gives 3; outside the period
            // only the stored 2 is compared.
            if(withInPeriod){
                triggerCount += valCount;
            }

            StrategyLogger.logInfo("EventName："+ eventName+ getQuota()+" Trigger Count："+ triggerCount+" Target Count："+ num);

            // 判断触发是否满足条件
            if(isMeetCondition(triggerCount, num)){
                // 删除已触发的事件
                StrategyDataBaseHelper.getHelper().deleteTriggerResultByIds(currentEventCount.second);
                // With a window gap of 0, all rows under this key that match the extra filters are
                // also dropped, so counting restarts from zero.
                if (triggerRule.getWindowGap() == 0) {
                    StrategyDataBaseHelper.getHelper().deleteTriggerResultByKey(triggerRule.getExtraFilters(), key);
                }
                // The firing event itself is not saved, so it never counts toward a later
                // evaluation.
                return true;
            }else{
                // 将当前事件放入库中
                queryFilter.key = key;
                queryFilter.result = valCount;
                queryFilter.relationProperties = relationPropsResult.second.toString();
                // Saved with its own value so a later evaluation in the same period adds it to the
                // sum.
                StrategyDataBaseHelper.getHelper().addTriggerResult(queryFilter);
            }
        }catch (Exception e){
            // Any failure, including database errors, counts as not met, and the event is not
            // recorded.
            return false;
        }
        return false;
    }

    @Action
    public void then(Facts facts){

    }

    /**
     * 判断是否满足触发条件,如果满足条件返回true
     */
    public boolean isMeetCondition(double triggerCount, double targetCount){
        // Reaching the target exactly counts as met: 3 against num 3 returns true.
        if(triggerCount >= targetCount){
            return true;
        }
        return false;
    }

    /**
     * In the base rule each event counts as one occurrence.
     */
    public double getPropertyCount(Facts facts){
        return 1;
    }

    public String getQuota() {
        return "";
    }

    /**
     * 获取当前事件次数
     */
    private Pair<Double, List<String>> getEventCount(List<TriggerResultInfo> list, JSONObject relationProp){
        // Walks the rows in query order, summing result for rows with this rule's key and matching
        // relation properties, and collecting their ids for deletion.
        double count = 0;
        List<String> idList = new ArrayList<>();

        for (TriggerResultInfo info:list) {
            // 判断是否满足关联Property 如果满足则累加结果
            if(TextUtils.equals(info.key, key) && triggerRule.matchRelationProps(info.relationProperties, relationProp)){
                count += info.result;
                idList.add(info._id+"");
            }else if(triggerRule.blackListEvents.contains(info.key)){
                break;
            }
        }
        return new Pair<>(count, idList);
    }
}
