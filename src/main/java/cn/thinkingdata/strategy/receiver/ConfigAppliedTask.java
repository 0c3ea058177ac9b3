/*
 * Logs the app's TaskScheduler in with the applied template code and client user id; any Throwable
 * is printed, not rethrown, so a failure ends only this task.
 */
package cn.thinkingdata.strategy.receiver;

import cn.thinkingdata.strategy.core.task.TaskScheduler;

/**
 * 配置应用成功时执行的任务
 */
public final class ConfigAppliedTask implements Runnable {

    public final String appId;

    public final String templateCode;

    public final String clientUserId;

    public ConfigAppliedTask(String appId, String templateCode, String clientUserId) {
        this.appId = appId;
        this.templateCode = templateCode;
        this.clientUserId = clientUserId;
    }

    @Override
    public final void run() {
        try {
            TaskScheduler.getInstance(appId).login(templateCode, clientUserId);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
