/*
 * Stand-in for the analytics SDK's preset device properties.
 */
package cn.thinkingdata.core.preset;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Lazily made singleton that ignores its context; each call returns four properties read from
 * android.os.Build.
 */
public class TDPresetModel {

    private static TDPresetModel instance;

    public static synchronized TDPresetModel getInstance(Context context) {
        if (instance == null) {
            instance = new TDPresetModel();
        }
        return instance;
    }

    public Map<String, Object> getPresetProperties() {
        Map<String, Object> properties = new HashMap<>();
        properties.put("#os", "Android");
        properties.put("#os_version", Build.VERSION.RELEASE);
        properties.put("#manufacturer", Build.MANUFACTURER);
        properties.put("#device_model", Build.MODEL);
        return properties;
    }
}
