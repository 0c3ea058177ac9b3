package cn.thinkingdata.strategy.utils;

import android.content.SharedPreferences;

/**
 * SharedPreferences 存储工具类
 */

public final class PreferenceHelper {

    public static PreferenceHelper instance;
    public SharedPreferences preferences;

    //单例模式实现方式
    public static PreferenceHelper getInstance() {
        if (instance == null) {
            instance = new PreferenceHelper();
        }
        return instance;
    }

    /**
     * 存入修改时间
     */
    public final void setModifyTime(String time) {
        // preferences starts null, and until it is set both setters do nothing.
        if (null == preferences) {
            return;
        }
        // commit writes synchronously, unlike putFlag's apply.
        preferences.edit().putString("td_modify_time", time).commit();
    }

    // 存入布尔标记
    public final void putFlag(String key, boolean flag) {
        if (null == preferences) {
            return;
        }

        preferences.edit().putBoolean(key, flag).apply();
    }
}
