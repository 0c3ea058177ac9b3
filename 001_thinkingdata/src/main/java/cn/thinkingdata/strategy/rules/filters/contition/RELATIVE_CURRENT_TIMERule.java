/*
 * Decides whether a timestamp property falls in a window of whole days measured from the start of
 * the current day, as condition rule C13. The inherited isCondition is called from when, and
 * executeWhen does the comparison. Only the timestamp column type can match. One filter value
 * means "at or before N days ago"; two values mean a day range.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.RuleInfo;
import cn.thinkingdata.strategy.rules.annotation.RuleThen;
import cn.thinkingdata.strategy.rules.annotation.RuleWhen;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.utils.EventUtils;
import cn.thinkingdata.strategy.utils.RuleUtils;

import java.util.Calendar;

import org.json.JSONObject;

@RuleInfo(name = "C13", description = "相对当前时间")
public class RELATIVE_CURRENT_TIMERule extends PropertiesRule {

    public RELATIVE_CURRENT_TIMERule(JSONObject json) {
        super(json);
    }

    /**
     * Returns midnight of the current day in the device's default time zone, taken from
     * EventUtils.currentTime; the context argument is not read.
     */
    private long getTargetTimeStamp(RuleContext ctx) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(EventUtils.currentTime());
        calendar.set(Calendar.HOUR_OF_DAY, 0); //设为0点
        calendar.set(Calendar.MINUTE, 0); //设为0分
        calendar.set(Calendar.SECOND, 0); //设为0秒
        calendar.set(Calendar.MILLISECOND, 0); //设为0毫秒

        return calendar.getTimeInMillis();
    }

    @RuleWhen
    public boolean when(RuleContext ctx) {
        return isCondition(ctx);
    }


    @Override
    public boolean executeWhen(Object value, RuleContext ctx){
        // Any column type other than timestamp, and any filter list whose size is not 1 or 2,
        // falls through to false.
        if ("timestamp".equals(columnType)) {
            // The property value is parsed with the event's #zone_offset, while the target
            // midnight comes from the default Calendar zone.
            long eventTime = RuleUtils.parseTime(value.toString(), ctx.get("#zone_offset"));
            long targetTime = getTargetTimeStamp(ctx);
            if (ftv.size() == 1) {

                // The parsed day count is multiplied by a long constant, so the product cannot
                // overflow int. Example: for ftv [3], this matches any event at or before today's
                // midnight minus three days.
                if (eventTime <= targetTime - Integer.parseInt(ftv.get(0).toString()) * 86400000L) {
                    return true;
                } else {
                    return false;
                }
            } else if (ftv.size() == 2) {
                int from = Integer.parseInt(ftv.get(0).toString());
                int to = Integer.parseInt(ftv.get(1).toString());
                // The lower bound is inclusive and the upper bound is exclusive at the midnight
                // after day "to", so the whole of day "to" is included. Example: [-2, 0] covers
                // the midnight two days ago up to, but not including, tomorrow's midnight.
                if (eventTime >= targetTime + from * 86400000L  &&
                        eventTime < targetTime + (to + 1) * 86400000L) {
                    return true;
                } else {
                    return false;
                }

            }
        }
        return false;
    }


    @RuleThen
    public void then(RuleContext ctx) {
    }
}
