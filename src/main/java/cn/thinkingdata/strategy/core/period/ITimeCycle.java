/*
 * Contract for time windows: an in-period test and the current start–end pair.
 */
package cn.thinkingdata.strategy.core.period;

import android.util.Pair;

public interface ITimeCycle {

    boolean isWithInPeriod();
    Pair<Long, Long> getCurrentTimeCycle();

}
