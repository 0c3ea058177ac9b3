/*
 * Decides whether a timestamp property falls in a window set relative to a reference time, taken
 * from the event's #time fact or, if reading it throws, the current time. Range mode places the
 * window at two signed offsets from the reference, scaled by the configured time unit. The
 * that_day, that_week and that_month modes use the calendar day, week or month holding the
 * reference. The calendar helpers return the window start and its length in days, which
 * executeWhen turns into an end bound.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import android.text.TextUtils;
import android.util.Pair;

import cn.thinkingdata.strategy.core.period.PeriodLimitFactory;
import cn.thinkingdata.strategy.core.period.TimeCycleUnit;
import cn.thinkingdata.strategy.rules.annotation.Action;
import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.annotation.Rule;
import cn.thinkingdata.strategy.rules.api.Facts;
import cn.thinkingdata.strategy.utils.AnalyticUtils;
import cn.thinkingdata.strategy.utils.CommonUtils;

import java.util.Calendar;

import org.json.JSONObject;

@Rule(name = "C14", description = "相对事件时间")
public class RELATIVE_EVENT_TIMERule extends PropertiesRule {
    public RELATIVE_EVENT_TIMERule(JSONObject ruleJson) {
        super(ruleJson);
    }
    @Condition
    public boolean when(Facts facts) {
        return isCondition(facts);
    }

    @Override
    public boolean executeWhen(Object factPropertyValue, Facts facts) {
        // Only timestamp columns are checked; any other column type, and any unrecognised
        // timeRelative mode, yields false.
        if ("timestamp".equals(columnType)) {
            // The property value is parsed with the same #zone_offset fact that getTargetTimeStamp
            // uses for the reference time.
            long eventTimeStamp = CommonUtils.getTimeStampForObj(factPropertyValue.toString(), facts.get("#zone_offset"));
            String timeRelative = ruleJson.optString("timeRelative");
            if (TextUtils.equals(timeRelative, "range")) {
                // Range mode needs exactly two ftv entries, the start and end offsets; any other
                // count fails the check.
                if (ftv.size() == 2) {
                    long timeStamp = getTargetTimeStamp(facts);
                    int from = Integer.parseInt(ftv.get(0).toString());
                    int end = Integer.parseInt(ftv.get(1).toString());
                    int timeUnitInMillis = getMillis();
                    // Both bounds are inclusive and are widened to long before multiplying: with
                    // unit DAY and from -30, -30 * 86400000 is -2592000000, which is beyond int
                    // range. An unrecognised unit gives 0 millis, so both bounds then equal the
                    // reference time.
                    if (eventTimeStamp >= timeStamp + ((long)from * timeUnitInMillis) && eventTimeStamp <= timeStamp + ((long)end * timeUnitInMillis)) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
            Pair<Long, Integer> pair = null;
            if (TextUtils.equals(timeRelative, "that_day")) {
                pair = getDayTimeStamp(facts);
            } else if (TextUtils.equals(timeRelative, "that_week")) {
                pair = getWeekTimeStamp(facts);
            } else if (TextUtils.equals(timeRelative, "that_month")) {
                pair = getMonthTimeStamp(facts);
            }

            if (pair != null) {
                long startTimeStamp = pair.first;
                // Start is inclusive and end exclusive: a 31-day month gives end = start + 31 *
                // 86400000.
                long endTimeStamp = startTimeStamp + ((long)pair.second * 86400000L);
                if (eventTimeStamp >= pair.first && eventTimeStamp < endTimeStamp) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }
    /**
     * Maps the timeUnit setting to milliseconds per unit; only DAY, HOUR and MINUTE are
     * recognised, and everything else gives 0.
     */
    private int getMillis() {
        TimeCycleUnit cycleUnit = PeriodLimitFactory.getTimeCycleUnit(ruleJson.optString("timeUnit"));
        if (cycleUnit == null) {
            return 0;
        }
        if (cycleUnit == TimeCycleUnit.DAY) {
            return 86400000;
        }
        if (cycleUnit == TimeCycleUnit.HOUR) {
            return 3600000;
        }
        if (cycleUnit == TimeCycleUnit.MINUTE) {
            return 60000;
        }
        return 0;
    }
    /**
     * Midnight is computed with Calendar.getInstance, so it is taken in the device's default time
     * zone rather than from #zone_offset.
     */
    private Pair<Long, Integer> getDayTimeStamp(Facts facts) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getTargetTimeStamp(facts));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return new Pair<>(calendar.getTimeInMillis(), 1);
    }
    private Pair<Long, Integer> getWeekTimeStamp(Facts facts) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getTargetTimeStamp(facts));
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK counts Sunday as 1, so stepping back one day less than that lands on Sunday:
        // a Wednesday (4) moves back 3 days.
        dayOfWeek = dayOfWeek - 1;
        calendar.add(Calendar.DAY_OF_MONTH, -dayOfWeek);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return new Pair<>(calendar.getTimeInMillis(), 7);
    }
    private Pair<Long, Integer> getMonthTimeStamp(Facts facts) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getTargetTimeStamp(facts));
        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long firstDay = calendar.getTimeInMillis();
        // The day count is the month's actual length, from 28 to 31.
        int daysMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        return new Pair<>(firstDay, daysMonth);
    }
    private long getTargetTimeStamp(Facts facts) {
        try {
            Object eventTime = facts.get("#time");
            Object offset = facts.get("#zone_offset");
            return CommonUtils.getTimeStampForObj(eventTime,offset);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception while reading or converting #time falls through to here, so the check
        // still runs against the current time.
        return AnalyticUtils.getCurrentTimeStamp();
    }
    @Action
    public void then(Facts facts) {
    }
}
