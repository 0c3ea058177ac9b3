/*
 * Decides whether a timestamp property lies in a window placed around the event's own #time, as
 * condition rule C14. In "range" mode the window is from..to units from the event time, with the
 * unit length taken from timeUnit. In the that_day, that_week and that_month modes, the window is
 * the calendar day, week or month that contains the event time. Every period helper starts from
 * getTargetTimeStamp and returns a start instant paired with a length in days.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import android.text.TextUtils;
import android.util.Pair;

import cn.thinkingdata.strategy.core.period.PeriodUnitParser;
import cn.thinkingdata.strategy.rules.annotation.RuleInfo;
import cn.thinkingdata.strategy.rules.annotation.RuleThen;
import cn.thinkingdata.strategy.rules.annotation.RuleWhen;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.utils.EventUtils;
import cn.thinkingdata.strategy.utils.RuleUtils;

import java.util.Calendar;

import org.json.JSONObject;

@RuleInfo(name = "C14", description = "相对事件时间")
public class RELATIVE_EVENT_TIMERule extends PropertiesRule {

    public RELATIVE_EVENT_TIMERule(JSONObject json) {
        super(json);
    }

    /**
     * Maps the code from PeriodUnitParser to a unit length in milliseconds: 1 is a day, 4 an hour
     * and 5 a minute. Code 0 and any other code give 0, which shrinks a range window to exactly
     * the event time.
     */
    private int getMillis() {
        int timeUnit = PeriodUnitParser.parseUnit(ruleJson.optString("timeUnit"));
        int millis = 0;
        if (timeUnit == 0) {
            millis = 0;
        } else if (timeUnit == 1) {
            millis = 24 * 3600 * 1000;
        } else if (timeUnit == 4) {
            millis = 3600 * 1000;
        } else if (timeUnit == 5) {
            millis = 60 * 1000;
        }
        return millis;
    }

    /**
     * Returns midnight of the event's day together with a length of 1 day.
     */
    private Pair<Long, Integer> getDayTimeStamp(RuleContext ctx) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getTargetTimeStamp(ctx));

        calendar.set(Calendar.HOUR_OF_DAY, 0); //设为0点
        calendar.set(Calendar.MINUTE, 0); //设为0分
        calendar.set(Calendar.SECOND, 0); //设为0秒
        calendar.set(Calendar.MILLISECOND, 0); //设为0毫秒

        return new Pair(calendar.getTimeInMillis(), 1);
    }

    /**
     * Calendar numbers Sunday as 1, so stepping back dayOfWeek - 1 days lands on Sunday. Example:
     * Wednesday is 4, so the calendar goes back 3 days before the time is cleared to midnight. The
     * window length is 7 days.
     */
    private Pair<Long, Integer> getWeekTimeStamp(RuleContext ctx) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getTargetTimeStamp(ctx));

        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        calendar.add(Calendar.DATE, -(dayOfWeek - 1));
        calendar.set(Calendar.HOUR_OF_DAY, 0); //设为0点
        calendar.set(Calendar.MINUTE, 0); //设为0分
        calendar.set(Calendar.SECOND, 0); //设为0秒
        calendar.set(Calendar.MILLISECOND, 0); //设为0毫秒

        return new Pair(calendar.getTimeInMillis(), 7);
    }

    /**
     * getActualMaximum is read after the date is moved to the 1st, so it gives this month's real
     * length, such as 28, 29, 30 or 31 days.
     */
    private Pair<Long, Integer> getMonthTimeStamp(RuleContext ctx) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getTargetTimeStamp(ctx));

        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0); //设为0点
        calendar.set(Calendar.MINUTE, 0); //设为0分
        calendar.set(Calendar.SECOND, 0); //设为0秒
        calendar.set(Calendar.MILLISECOND, 0); //设为0毫秒
        long startTimeStamp = calendar.getTimeInMillis();
        int max = calendar.getActualMaximum(Calendar.DATE);

        return new Pair(startTimeStamp, max);
    }

    /**
     * The reference instant is the event's #time, parsed with its #zone_offset. If parsing throws
     * for any reason, the stack trace is printed and the current time is used instead.
     */
    private long getTargetTimeStamp(RuleContext ctx) {
        try {
            return RuleUtils.parseTime(ctx.get("#time"), ctx.get("#zone_offset"));
        } catch (Exception e) {
            e.printStackTrace();
            return EventUtils.currentTime();
        }
    }

    @RuleWhen
    public boolean when(RuleContext ctx) {
        return isCondition(ctx);
    }


    @Override
    public boolean executeWhen(Object value, RuleContext ctx){
        if ("timestamp".equals(columnType)) {
            long eventTime = RuleUtils.parseTime(value.toString(), ctx.get("#zone_offset"));
            String timeRelative = ruleJson.optString("timeRelative");
            // Range mode needs exactly two filter values; with any other count the method returns
            // false.
            if (TextUtils.equals(timeRelative, "range")) {
                if (ftv.size() == 2) {
                    long targetTime = getTargetTimeStamp(ctx);
                    int from = Integer.parseInt(ftv.get(0).toString());
                    int to = Integer.parseInt(ftv.get(1).toString());
                    // The unit length is widened to long here, so from * m and to * m are computed
                    // in long arithmetic.
                    long m = getMillis();
                    // Both ends of the range are inclusive. Example: an hour unit with [-1, 1]
                    // matches events from one hour before to one hour after #time.
                    if (eventTime >= targetTime + from * m
                            && eventTime <= targetTime + to * m) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } else {
                // An unknown timeRelative leaves pair null, and the method then returns false.
                Pair<Long, Integer> pair = null;
                if (TextUtils.equals(timeRelative, "that_day")) {
                    pair = getDayTimeStamp(ctx);
                } else if (TextUtils.equals(timeRelative, "that_week")) {
                    pair = getWeekTimeStamp(ctx);
                } else if (TextUtils.equals(timeRelative, "that_month")) {
                    pair = getMonthTimeStamp(ctx);
                }
                if (pair != null) {
                    long start = pair.first;
                    // The 1000L factor turns the whole product into a long; the largest case, 31
                    // days, is 2,678,400,000 ms. The end bound is exclusive.
                    long end = start + pair.second * 24 * 3600 * 1000L;
                    if (eventTime >= pair.first && eventTime < end) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    @RuleThen
    public void then(RuleContext ctx) {
    }
}
