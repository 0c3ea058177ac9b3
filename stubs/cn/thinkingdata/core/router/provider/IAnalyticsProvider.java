/*
 * Stand-in for the analytics SDK's provider interface, served by the router at
 * "/thinkingdata/provider/analytic".
 */
package cn.thinkingdata.core.router.provider;

import java.util.Map;

public interface IAnalyticsProvider {

    /**
     * An android.util.Pair of the current time in epoch milliseconds and whether it is calibrated.
     */
    Object getCurrentTimeStamp();

    Map<String, Object> getAnalyticsProperties(String appId);

    String getLoginId(String appId);

    String getDistinctId(String appId);
}
