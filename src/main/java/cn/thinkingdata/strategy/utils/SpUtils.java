/*
 * Lazily created singleton over the private SharedPreferences file td_strategy_sp. Until init gets
 * a non-null context, every getter returns its default and every setter drops its write, so init
 * has to run before stored values can be read or saved.
 */
package cn.thinkingdata.strategy.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 存储工具类
 */

public final class SpUtils {

    public static SpUtils instance;
    public SharedPreferences preferences;

    //单例模式实现方式
    public static SpUtils getInstance() {
        if (instance == null) {
            instance = new SpUtils();
        }
        return instance;
    }

    /**
     * A null context leaves any earlier preferences in place; a later call with a context replaces
     * them.
     */
    public final void init(Context context) {
        if (context != null) {
            preferences = context.getSharedPreferences("td_strategy_sp", Context.MODE_PRIVATE);
        }
    }

    /**
     * 存入字符串，commit 为 true 时同步写入
     */
    public final void putString(String key, String value, boolean commit) {
        // preferences starts null, and until it is set both setters do nothing.
        if (null == preferences) {
            return;
        }
        // commit writes synchronously, unlike putBoolean's apply.
        if (commit) {
            preferences.edit().putString(key, value).commit();
        } else {
            // apply updates the in-memory values at once and writes them to disk in the
            // background.
            preferences.edit().putString(key, value).apply();
        }
    }

    public final String getString(String key, String defValue) {
        return null == preferences ? defValue : preferences.getString(key, defValue);
    }

    public final boolean getBoolean(String key, boolean defValue) {
        return null == preferences ? defValue : preferences.getBoolean(key, defValue);
    }

    // 存入布尔标记
    public final void putBoolean(String key, boolean flag) {
        if (null == preferences) {
            return;
        }

        preferences.edit().putBoolean(key, flag).apply();
    }
}
