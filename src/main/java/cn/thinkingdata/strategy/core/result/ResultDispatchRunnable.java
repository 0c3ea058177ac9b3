/*
 * Carries one listener and one result, and when run calls that listener's onTrigger with that
 * result on whatever thread runs it.
 */
package cn.thinkingdata.strategy.core.result;

/**
 * 将一个策略结果交给监听器
 */
public final class ResultDispatchRunnable implements Runnable {

    public final TDStrategyResultListener listener;

    public final TDStrategyResult result;

    public ResultDispatchRunnable(TDStrategyResultListener listener, TDStrategyResult result) {
        this.listener = listener;
        this.result = result;
    }

    @Override
    public final void run() {
        listener.onTrigger(result);
    }
}
