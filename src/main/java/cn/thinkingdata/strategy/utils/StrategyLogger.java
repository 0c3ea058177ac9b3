package cn.thinkingdata.strategy.utils;

import cn.thinkingdata.core.utils.LogUtil;

/**
 * 调试工具类
 */
public abstract class StrategyLogger {
    /**
     * Off by default. While false, logInfo and logError print nothing, and
     * CommonUtils.getLogFormatTime returns raw numbers.
     */
    public static boolean debugEnabled = false;

    public static void logInfo(String msg) {
        if (debugEnabled) {
            LogUtil.i("TDStrategySDK", "[ThinkingData] Info: " + msg);
        }
    }

    public static void logError(Exception e) {
        if (debugEnabled) {
            LogUtil.e("TDStrategySDK", "", e);
        }
    }
}
