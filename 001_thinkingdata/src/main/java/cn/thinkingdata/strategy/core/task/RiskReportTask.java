/*
 * Runnable that reports one client risk-record event for the app ID of the held
 * StrategyTaskManager; any exception from building or tracking the event is swallowed, so run
 * never throws.
 */
package cn.thinkingdata.strategy.core.task;

import cn.thinkingdata.strategy.utils.EventUtils;

import org.json.JSONObject;

/**
 * 上报风险记录
 */
public final class RiskReportTask implements Runnable {
    public final StrategyTaskManager task;

    public RiskReportTask(StrategyTaskManager task) {
        this.task = task;
    }

    @Override
    public final void run() {
        String appId = task.appId;
        try {
            JSONObject properties = new JSONObject();
            properties.put("#ops_risk_type", "2");
            EventUtils.track("te_ops_client_risk_record", properties, appId, 0);
        } catch (Exception ignored) {
        }
    }
}
