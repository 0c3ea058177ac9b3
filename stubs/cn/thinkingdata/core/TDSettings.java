/*
 * Stand-in for the analytics SDK's settings of one app instance, as the host hands them to its
 * plug-ins.
 */
package cn.thinkingdata.core;

public class TDSettings {

    public enum TDMode {
        NORMAL, DEBUG, DEBUG_ONLY
    }

    public String appId;
    public String serverUrl;
    public TDMode mode = TDMode.NORMAL;
    public boolean enableLog;

    public TDSettings(String appId, String serverUrl) {
        this.appId = appId;
        this.serverUrl = serverUrl;
    }
}
