/*
 * Stand-in for the remote-config SDK's system config: the strategy module is stopped for an app
 * when the system config fetched for it lists the module's version under "strategy_stop_versions".
 */
package cn.thinkingdata.remoteconfig.sysconfig;

import cn.thinkingdata.remoteconfig.TDRemoteConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemConfigManager {

    private static final SystemConfigManager instance = new SystemConfigManager();

    public static SystemConfigManager getInstance() {
        return instance;
    }

    public boolean isStrategyStop(String appId, String sdkVersion) {
        JSONObject systemConfig = TDRemoteConfig.getSystemConfig(appId);
        JSONArray versions = systemConfig == null ? null : systemConfig.optJSONArray("strategy_stop_versions");
        if (versions != null) {
            for (int i = 0; i < versions.length(); i++) {
                if (sdkVersion.equals(versions.optString(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
