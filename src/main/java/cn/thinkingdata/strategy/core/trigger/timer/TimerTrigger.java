/*
 * Holds the app id and client uid that CompleteTaskChecker reads, plus a handler bound to its own
 * minimum-priority worker thread.
 */
package cn.thinkingdata.strategy.core.trigger.timer;

import android.os.HandlerThread;

/**
 * 定时检查到期的完成任务
 */
public final class TimerTrigger {
    public static TimerTrigger instance;
    public final TimerHandler handler;
    public String appId;
    public String clientUid;

    public TimerTrigger() {
        // start() must come before getLooper(), which returns null for a thread that is not yet
        // alive.
        HandlerThread handlerThread = new HandlerThread("strategy.sdk.timerWorker", Thread.MIN_PRIORITY);
        handlerThread.start();
        handler = new TimerHandler(this, handlerThread.getLooper());
    }

}
