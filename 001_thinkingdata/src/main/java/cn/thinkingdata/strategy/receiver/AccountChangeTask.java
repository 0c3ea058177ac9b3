package cn.thinkingdata.strategy.receiver;

import cn.thinkingdata.strategy.core.task.TaskScheduler;

/**
 * 账号切换成功或配置过期时执行的任务
 */
public final class AccountChangeTask implements Runnable {

    public final String appId;

    public final String distinctId;

    public final String accountId;

    public AccountChangeTask(String appId, String distinctId, String accountId) {
        this.appId = appId;
        this.distinctId = distinctId;
        this.accountId = accountId;
    }

    @Override
    public final void run() {
        try {
            // Any error is printed and swallowed, so it never propagates out of run().
            TaskScheduler.getInstance(appId).clearUser(distinctId, accountId);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
