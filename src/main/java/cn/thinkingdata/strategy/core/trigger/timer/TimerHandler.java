/*
 * Runs on the given looper and reacts to two message codes. Code 100 hands a CompleteTaskChecker
 * to TaskExecutor and keeps a 10-second polling chain going. Code 101 copies appId and userId from
 * a map into the shared trigger.
 */
package cn.thinkingdata.strategy.core.trigger.timer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.thinkingdata.strategy.task.TaskExecutor;
import cn.thinkingdata.strategy.utils.StrategyLogger;

import java.util.HashMap;

/**
 * Handler，轮询到期的完成任务，并接收用户信息
 */
public final class TimerHandler extends Handler {
    public final TimerTrigger timer;

    public TimerHandler(TimerTrigger timer, Looper looper) {
        super(looper);
        this.timer = timer;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);

        // Follow-up messages set arg1 to 1, so every check after the first covers all push types.
        if (msg.what == 100) {
            // msg.arg1=0 时只处理 push_type 为 2 的记录
            boolean pushTypeOnly = msg.arg1 == 0;
            TaskExecutor.getInstance().execute(new CompleteTaskChecker(timer, pushTypeOnly));
            // 每 10 秒再检查一次
            if (!timer.handler.hasMessages(100)) {
                // Only sent when the trigger's handler has no 100 message queued, so repeated 100
                // messages don't stack extra polls.
                Message next = Message.obtain();
                next.what = 100;
                next.arg1 = 1;
                timer.handler.sendMessageDelayed(next, 10000L);
            }
        } else if (msg.what == 101) {
            try {
                // A non-map obj or a null obj is only logged, leaving the ids unchanged, while a
                // map missing a key sets that field to null.
                HashMap userInfo = (HashMap) msg.obj;
                timer.appId = (String) userInfo.get("appId");
                timer.clientUid = (String) userInfo.get("userId");
            } catch (Exception ex) {
                StrategyLogger.logError(ex);
            }
        }
    }
}
