package cn.thinkingdata.strategy.receiver;

import cn.thinkingdata.strategy.core.task.StrategyTaskManager;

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
            StrategyTaskManager.getInstance(appId).pullTasks(distinctId, accountId);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
