/*
 * Gives a window that runs from a start moment, derived from TaskScheduler's shared timing fields,
 * to the task end set at construction.
 */
package cn.thinkingdata.strategy.core.period;

import android.os.SystemClock;
import android.util.Pair;

import cn.thinkingdata.strategy.core.task.TaskScheduler;
import cn.thinkingdata.strategy.utils.AnalyticUtils;

public class ClientStartTimeCycle extends AbstractTimeCycle {

    public ClientStartTimeCycle(TaskPeriodInfo taskPeriodInfo){
        super(taskPeriodInfo, null);
    }

    @Override
    public Pair<Long, Long> getCurrentTimeCycle() {
        // A stored clientStartTime is reused. Otherwise the start is the current time minus the
        // realtime elapsed since TaskScheduler.initElapsedRealtime, and the result is saved for later
        // calls only when the pair's flag is true.
        long clientStartTime = TaskScheduler.clientStartTime;
        if(clientStartTime == 0L) {
            Pair<Long, Boolean> currentTimePair = AnalyticUtils.getCurrentTimePair();
            if (currentTimePair.second) {
                clientStartTime = currentTimePair.first -
                        (SystemClock.elapsedRealtime() - TaskScheduler.initElapsedRealtime);
                TaskScheduler.clientStartTime = clientStartTime;
            } else {
                clientStartTime = System.currentTimeMillis() -
                        (SystemClock.elapsedRealtime() - TaskScheduler.initElapsedRealtime);
            }
        }
        return new Pair<>(clientStartTime, endTime);
    }

}
