/*
 * Stand-in for the analytics SDK's observer of its instances' state and tracked data.
 */
package cn.thinkingdata.core.receiver;

import org.json.JSONObject;

public interface TDObserver {

    void onSdkInitReceived(String appId);

    void onLoginReceived(String appId, String distinctId, String accountId);

    void onDistinctIdReceived(String appId, String distinctId, String accountId);

    void onLogoutReceived(String appId, String distinctId);

    void onDataEnqueued(String appId, JSONObject data);

    void onTimeCalibrated();
}
