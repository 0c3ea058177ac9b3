/*
 * Callback with a single method that receives each triggered strategy result.
 */
package cn.thinkingdata.strategy.core.result;

/**
 * 策略结果监听器，结果在主线程回调
 */
public interface TDStrategyResultListener {

    void onTrigger(TDStrategyResult result);
}
