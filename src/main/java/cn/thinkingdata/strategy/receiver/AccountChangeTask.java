/*
 * Holds an app ID, template code and client user ID, and when run passes the last two to clearUser
 * on the TaskScheduler instance for that app ID.
 */
package cn.thinkingdata.strategy.receiver;

import cn.thinkingdata.strategy.core.task.TaskScheduler;

/**
 * 账号切换成功或配置过期时执行的任务
 */
public final class AccountChangeTask implements Runnable {

    public final String appId;

    public final String templateCode;

    public final String clientUserId;

    /**
     * The values are stored as given with no null check, and they reach clearUser unchanged.
     */
    public AccountChangeTask(String appId, String templateCode, String clientUserId) {
        this.appId = appId;
        this.templateCode = templateCode;
        this.clientUserId = clientUserId;
    }

    @Override
    public final void run() {
        try {
            // Any error is printed and swallowed, so it never propagates out of run().
            TaskScheduler.getInstance(appId).clearUser(templateCode, clientUserId);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
