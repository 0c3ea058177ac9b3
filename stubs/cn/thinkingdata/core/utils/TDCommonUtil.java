/*
 * Stand-in for the host's helper that reads an Android system property.
 */
package cn.thinkingdata.core.utils;

public class TDCommonUtil {

    public static String getProp(String key, String defaultValue) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            return (String) properties.getMethod("get", String.class, String.class).invoke(null, key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
