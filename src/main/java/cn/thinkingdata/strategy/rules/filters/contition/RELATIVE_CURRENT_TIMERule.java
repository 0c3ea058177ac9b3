/*
 * Compares a timestamp fact against day boundaries counted from today's start. That start is taken
 * from AnalyticUtils.getCurrentTimeStamp in the default Calendar time zone. One ftv entry sets an
 * upper bound, and two entries set a half-open window of days. Any other count, or a non-timestamp
 * column, gives false.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.Action;
import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.annotation.Rule;
import cn.thinkingdata.strategy.rules.api.Facts;
import cn.thinkingdata.strategy.utils.AnalyticUtils;
import cn.thinkingdata.strategy.utils.CommonUtils;

import java.util.Calendar;

import org.json.JSONObject;

@Rule(name = "C13", description = "相对当前时间")
public class RELATIVE_CURRENT_TIMERule extends PropertiesRule {

    public RELATIVE_CURRENT_TIMERule(JSONObject ruleJson) {
        super(ruleJson);
    }


    // Start of the current day (local midnight) in milliseconds
    private long getTargetTimeStamp(Facts facts) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(AnalyticUtils.getCurrentTimeStamp());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }


    @Condition
    public boolean when(Facts facts) {
        return isCondition(facts);
    }

    @Override
    public boolean executeWhen(Object value, Facts facts) {
        if ("timestamp".equals(columnType)) {
            long valueTime = CommonUtils.getTimeStampForObj(value.toString(), facts.get("#zone_offset"));
            long todayStartTimeStamp = getTargetTimeStamp(facts);
            if (ftv.size() == 1) {
                int targetDay = Integer.parseInt(ftv.get(0).toString());
                // True at or before midnight N days ago. With ftv ["3"], the value must be no
                // later than today's start minus 3 × 86400000 ms. The long constant keeps the
                // product from overflowing int.
                return valueTime <= (todayStartTimeStamp - targetDay * 86400000L);
            } else if (ftv.size() == 2) {
                int leftDay = Integer.parseInt(ftv.get(0).toString());
                int rightDay = Integer.parseInt(ftv.get(1).toString());
                // The window runs from the start of day leftDay to the end of day rightDay, with
                // the end excluded. For example, ftv ["-7","-1"] covers midnight seven days ago up
                // to, but not including, today's midnight.
                return valueTime >= (todayStartTimeStamp + leftDay * 86400000L) && valueTime < (todayStartTimeStamp + (rightDay + 1) * 86400000L);
            }
        }
        return false;
    }

    @Action
    public void then(Facts facts) {
    }


}
