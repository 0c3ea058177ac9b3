/*
 * Runnable that reports a risk event through AnalyticUtils, using the appId of the owning
 * TaskScheduler.
 */
package cn.thinkingdata.strategy.core.task;

import cn.thinkingdata.strategy.utils.AnalyticUtils;

public final class RiskEventTask implements Runnable {
    public final TaskScheduler owner;

    public RiskEventTask(TaskScheduler owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        AnalyticUtils.trackRiskEvent(owner.appId);
    }
}
