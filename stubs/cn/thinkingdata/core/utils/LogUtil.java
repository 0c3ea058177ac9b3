/*
 * Stand-in for the host's log helper, writing to the Android log.
 */
package cn.thinkingdata.core.utils;

import android.util.Log;

public class LogUtil {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
