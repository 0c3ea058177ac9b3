/*
 * Maps unit names, all lowercase or all uppercase only, to codes: day 1, week 2, month 3, hour 4,
 * minute 5. Mixed case such as "Day" and any other text give 0.
 */
package cn.thinkingdata.strategy.core.period;

public abstract class TimeUnitParser {
    public static int parseUnit(String unit) {
        // A null argument throws NullPointerException from the string switch.
        switch (unit) {
            case "MINUTE":
            case "minute":
                return 5;
            case "DAY":
            case "day":
                return 1;
            case "HOUR":
            case "hour":
                return 4;
            case "WEEK":
            case "week":
                return 2;
            case "MONTH":
            case "month":
                return 3;
            default:
                return 0;
        }
    }
}
