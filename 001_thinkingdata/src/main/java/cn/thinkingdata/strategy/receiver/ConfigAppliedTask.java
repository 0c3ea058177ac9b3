package cn.thinkingdata.strategy.receiver;

import cn.thinkingdata.strategy.core.task.TaskScheduler;

/**
 * 配置应用成功时执行的任务
 */
public final class ConfigAppliedTask implements Runnable {

    public final String appId;

    public final String distinctId;

    public final String accountId;

    public ConfigAppliedTask(String appId, String distinctId, String accountId) {
        this.appId = appId;
        this.distinctId = distinctId;
        this.accountId = accountId;
    }

    @Override
    public final void run() {
        try {
            // Tasks are pulled again for the given IDs; errors are printed and not rethrown.
            TaskScheduler.getInstance(appId).login(distinctId, accountId);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
