/*
 * Stand-in for the remote-config SDK's observer of a template's state for an app's client user.
 */
package cn.thinkingdata.remoteconfig.receiver;

public interface TDRemoteStatusObserver {

    void onChangeAccountSuccess(String appId, String templateCode, String clientUserId);

    void onConfigExpired(String appId, String templateCode, String clientUserId);

    void onConfigApplySuccess(String appId, String templateCode, String clientUserId);
}
