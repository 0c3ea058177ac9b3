/*
 * Only two observer callbacks do work, and each just wraps it in a Runnable handed to
 * TaskExecutor: enqueued event data goes to DataEnqueuedTask, and a time calibration starts
 * ExpiredTriggerCleaner. SDK init, login, logout and distinct-id notices are ignored.
 */
package cn.thinkingdata.strategy.receiver;

import cn.thinkingdata.core.receiver.TDObserver;
import cn.thinkingdata.strategy.task.TaskExecutor;

import org.json.JSONObject;

/**
 * 数据状态变化观察者实现，实现{@link TDObserver}中自己感兴趣的方法即可
 */
public final class AnalyticsReceiver implements TDObserver {

    @Override
    public final void onSdkInitReceived(String appId) {

    }

    @Override
    public final void onLoginReceived(String appId, String distinctId, String accountId) {

    }

    @Override
    public final void onDistinctIdReceived(String appId, String distinctId, String accountId) {

    }

    @Override
    public final void onLogoutReceived(String appId, String distinctId) {

    }

    /**
     * 实例接收到新的业务数据
     *
     * @param appId appId
     * @param properties 业务数据
     */
    @Override
    public final void onDataEnqueued(final String appId, final JSONObject properties) {
        TaskExecutor.getInstance().execute(new DataEnqueuedTask(appId, properties));
    }

    @Override
    public final void onTimeCalibrated() {
        // Cleanup waits for calibration because the cleaner's cutoff is computed from the current
        // timestamp.
        TaskExecutor.getInstance().execute(new ExpiredTriggerCleaner());
    }
}
