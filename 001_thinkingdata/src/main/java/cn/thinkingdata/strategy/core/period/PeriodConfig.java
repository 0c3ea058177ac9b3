package cn.thinkingdata.strategy.core.period;

/**
 * 周期相关设置
 */
public final class PeriodConfig {
  /**
   * 周期内的日期偏移<br>
   * 周模式：0 - 6<br>
   * 月模式：1 - 28
   */
  public int day;
  /**
   * 这个值是具体的hour值。 取值范围 0 - 23<br>
   */
  public int hour;
  /**
   * <pre>
   *  1天
   *  2周
   *  3月
   *  4小时
   *  5分钟
   * </pre>
   */
  public int unit;
  /**
   * 在unit对应的单位是几个
   * <pre>
   * 比如，unit 是 1，count 就是 几天
   * unit 是 2， count 就是 几周
   * </pre>
   */
  public int count;
  /**
   * 对应的minute值 取值范围 0 - 59
   */
  public int minute;
}
