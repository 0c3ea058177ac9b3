package cn.thinkingdata.strategy.core.period;

/**
 * Maps all-upper or all-lower unit names to codes: minute 5, day 1, hour 4, week 2, month 3. Any
 * other string, including mixed case, gives 0.
 */
public abstract class TimeUnitParser {
    public static int parseUnit(String unit) {
        int index;
        int result = 0;
        switch (unit) {
            case "MINUTE":
                index = 0;
                break;
            case "minute":
                index = 1;
                break;
            case "DAY":
                index = 2;
                break;
            case "day":
                index = 3;
                break;
            case "HOUR":
                index = 4;
                break;
            case "WEEK":
                index = 5;
                break;
            case "hour":
                index = 6;
                break;
            case "week":
                index = 7;
                break;
            case "MONTH":
                index = 8;
                break;
            case "month":
                index = 9;
                break;
            default:
                index = -1;
                break;
        }
        switch (index) {
            case 0:
            case 1:
                result = 5;
                break;
            case 2:
            case 3:
                result = 1;
                break;
            case 4:
            case 6:
                result = 4;
                break;
            case 5:
            case 7:
                result = 2;
                break;
            case 8:
            case 9:
                result = 3;
                break;
        }
        return result;
    }
}
