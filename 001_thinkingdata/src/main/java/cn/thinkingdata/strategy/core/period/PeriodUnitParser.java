/*
 * Maps a unit name, in all-lower or all-upper case, to the unit codes PeriodConfig uses; any other
 * name gives 0.
 */
package cn.thinkingdata.strategy.core.period;

public abstract class PeriodUnitParser {
  public static int parseUnit(String unit) {
    // A null name throws NullPointerException.
    switch (unit) {
      case "DAY":
      case "day":
        return 1;
      case "WEEK":
      case "week":
        return 2;
      case "MONTH":
      case "month":
        return 3;
      case "hour":
      case "HOUR":
        return 4;
      case "MINUTE":
      case "minute":
        return 5;
      default:
        return 0;
    }
  }
}
