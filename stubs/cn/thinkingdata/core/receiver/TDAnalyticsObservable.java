/*
 * Stand-in for the analytics SDK's observable: it keeps the registered observers and tells them
 * of each tracked event and of a calibrated time.
 */
package cn.thinkingdata.core.receiver;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TDAnalyticsObservable {

    private static final TDAnalyticsObservable instance = new TDAnalyticsObservable();

    private final List<TDObserver> observers = new CopyOnWriteArrayList<>();

    public static TDAnalyticsObservable getInstance() {
        return instance;
    }

    public void registerObserver(TDObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void onDataEnqueued(String appId, JSONObject data) {
        for (TDObserver observer : observers) {
            observer.onDataEnqueued(appId, data);
        }
    }

    public void onTimeCalibrated() {
        for (TDObserver observer : observers) {
            observer.onTimeCalibrated();
        }
    }
}
