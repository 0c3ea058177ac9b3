/*
 * Turns remote-config status callbacks into tasks on TaskExecutor: an account change and an
 * expired config both queue AccountChangeTask with the same three arguments, while a successful
 * apply queues ConfigAppliedTask, which logs the app's scheduler in.
 */
package cn.thinkingdata.strategy.receiver;

import cn.thinkingdata.remoteconfig.receiver.TDRemoteStatusObserver;
import cn.thinkingdata.strategy.task.TaskExecutor;

public final class RemoteConfigReceiver implements TDRemoteStatusObserver {

    @Override
    public final void onChangeAccountSuccess(String appId, String templateCode, String clientUserId) {
        TaskExecutor.getInstance().execute(new AccountChangeTask(appId, templateCode, clientUserId));
    }

    @Override
    public final void onConfigExpired(String appId, String templateCode, String clientUserId) {
        TaskExecutor.getInstance().execute(new AccountChangeTask(appId, templateCode, clientUserId));
    }

    @Override
    public final void onConfigApplySuccess(String appId, String templateCode, String clientUserId) {
        TaskExecutor.getInstance().execute(new ConfigAppliedTask(appId, templateCode, clientUserId));
    }
}
