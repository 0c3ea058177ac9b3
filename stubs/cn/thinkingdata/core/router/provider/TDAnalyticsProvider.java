/*
 * Stand-in for the analytics SDK: it answers for its app instances (time, time zone, ids) and
 * tracks an event by shaping it as the SDK enqueues it and handing it to the observers.
 */
package cn.thinkingdata.core.router.provider;

import android.util.Pair;

import cn.thinkingdata.core.receiver.TDAnalyticsObservable;
import cn.thinkingdata.core.utils.TimeUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TDAnalyticsProvider implements IAnalyticsProvider {

    private static final TDAnalyticsProvider instance = new TDAnalyticsProvider();

    private final Map<String, String> distinctIds = new ConcurrentHashMap<>();

    public static TDAnalyticsProvider getInstance() {
        return instance;
    }

    @Override
    public Object getCurrentTimeStamp() {
        // No server time is had here, so the device time is never calibrated.
        return new Pair<>(System.currentTimeMillis(), false);
    }

    @Override
    public Map<String, Object> getAnalyticsProperties(String appId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("#zone_offset", zoneOffset());
        return properties;
    }

    @Override
    public String getLoginId(String appId) {
        return "";
    }

    @Override
    public String getDistinctId(String appId) {
        return distinctIds.computeIfAbsent(appId, key -> UUID.randomUUID().toString());
    }

    public void track(String appId, String eventName, JSONObject properties) throws JSONException {
        JSONObject event = new JSONObject();
        event.put("#type", "track");
        event.put("#event_name", eventName);
        event.put("#time", TimeUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss.SSS", null));
        event.put("#zone_offset", zoneOffset());
        event.put("#distinct_id", getDistinctId(appId));
        event.put("properties", properties == null ? new JSONObject() : properties);
        TDAnalyticsObservable.getInstance().onDataEnqueued(appId, event);
    }

    private static double zoneOffset() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0;
    }
}
