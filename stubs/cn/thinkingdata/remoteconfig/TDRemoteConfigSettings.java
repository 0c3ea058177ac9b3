/*
 * Stand-in for the remote-config SDK's settings of one app and template.
 */
package cn.thinkingdata.remoteconfig;

public class TDRemoteConfigSettings {

    public enum TDRemoteConfigMode {
        NORMAL, DEBUG
    }

    public String appId;
    public String serverUrl;
    public String templateCode;
    public TDRemoteConfigMode mode = TDRemoteConfigMode.NORMAL;
}
