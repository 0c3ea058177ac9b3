package cn.thinkingdata.strategy.utils;

import cn.thinkingdata.core.utils.LogUtil;

/**
 * 调试工具类
 */
public abstract class DebugLog {
    /**
     * Off by default. While false, info and error print nothing, and RuleUtils.formatTime returns
     * raw numbers.
     */
    public static boolean enabled = false;

    public static void info(String msg) {
        if (enabled) {
            LogUtil.i("TDStrategySDK", "[ThinkingData] Info: " + msg);
        }
    }

    public static void error(Exception e) {
        if (enabled) {
            LogUtil.e("TDStrategySDK", "", e);
        }
    }
}
